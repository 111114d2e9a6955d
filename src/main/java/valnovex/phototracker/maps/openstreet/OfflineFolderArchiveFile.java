package valnovex.phototracker.maps.openstreet;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.sanselan.util.Debug;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;

import valnovex.phototracker.Settings;
import valnovex.phototracker.TravelTrackerApplication;
import valnovex.phototracker.utils.Utils;

/**
 * Uses a folder as an archive. Will return IInputStream src files for any tile request
 * assuming it is a file in this folder tree with the same structure as tile source
 *
 */
public class OfflineFolderArchiveFile implements IArchiveFile {

    private static final String TAG = "ArchiveFileFolderCustom";

    /**
     * Generates the relative filename of a tile for the folder structure given the
     * map tile index and the current offline map name.
     *
     * @param pMapTileIndex
     * @param pRenderer current offline map name
     * @return the relative path of the tile
     */
    private String getTileRelativeFilenameString(final long pMapTileIndex, final String pRenderer) {
        // Example: map "alps" at zoom 12, x 2170, y 1450 gives "alps/12/2170/1450.png", relative
        // to the osmdroid cache directory.
        final StringBuilder sb = new StringBuilder();
        sb.append(pRenderer)
                .append("/");
        sb.append(MapTileIndex.getZoom(pMapTileIndex));
        sb.append("/");
        sb.append(MapTileIndex.getX(pMapTileIndex));
        sb.append("/");
        sb.append(MapTileIndex.getY(pMapTileIndex));
        sb.append(".png");
        return sb.toString();
    }

    @Override
    public void init(File pFile) throws Exception {
    }

    @Override
    public void close() {

    }

    @Override
    public InputStream getInputStream(ITileSource tileSource, final long pMapTileIndex) {
        try {
            // Tiles come from here only while the offline layer is selected. Otherwise null means
            // this archive supplies no tile.
            if (!Settings.OpenStreetMapLayers.OFFLINE.equals(Settings.get(TravelTrackerApplication.getContext()).getOpenStreetMapLayer())) {
                return null;
            }
            // Settings are read on every request, so switching the current offline map takes
            // effect without rebuilding this archive.
            String currentMapName = Settings.get(TravelTrackerApplication.getContext()).getOpenStreetOfflineCurrentMap();
            final String path = getTileRelativeFilenameString(pMapTileIndex, currentMapName);

            File rootDir = OfflineMapsHelper.getMapCacheOsmdroidDirectory(TravelTrackerApplication.getContext());
            if (Utils.isNull(rootDir)) {
                return null;
            }

            // The doubled slash only adds an empty path segment, which java.io.File collapses.
            File fileSystemFile =  new File(rootDir.getPath() + "//" + path);

            if (!fileSystemFile.exists()) {
                return null;
            }

            return new FileInputStream(fileSystemFile);
        } catch (Exception e) {
            // Any failure, such as the file disappearing between exists() and opening, is logged
            // and treated as a missing tile.
            Log.w(TAG, "getInputStream: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;
    }

    @Override
    public Set<String> getTileSources() {
        return new HashSet<String>();
    }

    @Override
    public void setIgnoreTileSource(boolean aIgnoreTileSource) {
    }

    @Override
    public String toString() {
        return "ArchiveFileFolderCustom [Current map=" + Settings.get(TravelTrackerApplication.getContext()).getOpenStreetOfflineCurrentMap() + "]";
    }
}
