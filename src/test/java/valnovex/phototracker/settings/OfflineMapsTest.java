/*
 * Builds map ZIP archives in the cache directory, imports one through OfflineMapManagerActivity,
 * selects the resulting map and reads tiles back through OfflineFolderArchiveFile. Data flows from
 * the picked file to the unpacked folder, then to the current offline map stored in Settings, and
 * finally to a tile lookup whose answer also depends on the stored map layer. A second test calls
 * ZipUtils.unzipLarge directly to check where an entry naming a parent directory is written.
 */
package valnovex.phototracker.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.OfflineMapManagerActivity;
import valnovex.phototracker.maps.openstreet.OfflineFolderArchiveFile;
import valnovex.phototracker.maps.openstreet.OfflineMapsHelper;
import valnovex.phototracker.utils.ZipUtils;

/** Offline maps manager (jobs 57, 32): a map ZIP is imported, unpacked and read as the offline tile source. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

    /**
     * Fixed bytes written into every file entry, so a tile read back can be compared byte for
     * byte.
     */
    private static final byte[] TILE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A ZIP with the given entries; names ending in "/" are directories, the others hold TILE. */
    private File zip(String fileName, String... entries) throws Exception {
        File file = new File(mApp.getCacheDir(), fileName);
        // Closing the ZipOutputStream writes the archive's central directory; without the
        // try-with-resources close the file would not be a complete ZIP.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Directory entries get no data; each file entry gets TILE.
                if (!entry.endsWith("/")) out.write(TILE);
                out.closeEntry();
            }
        }
        return file;
    }

    private static byte[] tile(String mapName, int zoom, int x, int y) throws Exception {
        // The tile source carries the map name, zoom range 0 to 19, 256-pixel tiles and ".png";
        // MapTileIndex packs zoom, x and y into the one long index the lookup takes.
        InputStream in = new OfflineFolderArchiveFile().getInputStream(
                new XYTileSource(mapName, 0, 19, 256, ".png", new String[]{""}), MapTileIndex.getTileIndex(zoom, x, y));
        // A null stream means no tile at that index; it is passed on so tests can use assertNull.
        if (in == null) return null;
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static ActivityController<OfflineMapManagerActivity> open() {
        return Robolectric.buildActivity(OfflineMapManagerActivity.class,
                OfflineMapManagerActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
    }

    @Test
    public void importedZipIsUnpackedAndReadAsTileSource() throws Exception {
        // The path alps/12/2170/1450.png lines up with tile("alps", 12, 2170, 1450) below: map
        // name, zoom, x, then y with the extension.
        File picked = zip("alps.zip", "alps/", "alps/12/", "alps/12/2170/", "alps/12/2170/1450.png");
        // osmdroid's base directory, made when the map first starts
        assertTrue(new File(mApp.getFilesDir(), "osmdroid").mkdirs());

        try (ActivityController<OfflineMapManagerActivity> controller = open()) {
            // Calls onActivityResult directly with RESULT_OK and the ZIP's file URI, so no picker
            // activity runs; the idle lets the import's posted work finish.
            controller.get().getCurrentFragment().onActivityResult(80, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, OfflineMapsHelper.getOfflineMapNames(mApp).size());

        try (ActivityController<OfflineMapManagerActivity> controller = open()) {
            shadowOf(Looper.getMainLooper()).idle();
            // A fresh activity lists the imported files: one child of content_frame per file, with
            // its map names inside map_names_frame_view.
            ViewGroup files = controller.get().findViewById(R.id.content_frame);
            assertEquals(1, files.getChildCount());
            ViewGroup maps = files.getChildAt(0).findViewById(R.id.map_names_frame_view);
            maps.getChildAt(0).performClick();
            // Selecting the map completes after the click returns, so this polls up to 100 times
            // at 20 ms until Settings reports "alps".
            for (int i = 0; i < 100 && !"alps".equals(Settings.get(mApp).getOpenStreetOfflineCurrentMap()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("alps", Settings.get(mApp).getOpenStreetOfflineCurrentMap());
            assertEquals("alps", ((TextView) controller.get().findViewById(R.id.current_map_text_view)).getText().toString());
        }

        Settings.get(mApp).setOpenStreetMapLayer(Settings.OpenStreetMapLayers.TOPO);
        // With the TOPO layer stored, the offline source returns nothing even for a tile the
        // archive holds; only OFFLINE reads from it.
        assertNull(tile("alps", 12, 2170, 1450));
        Settings.get(mApp).setOpenStreetMapLayer(Settings.OpenStreetMapLayers.OFFLINE);
        assertArrayEquals(TILE, tile("alps", 12, 2170, 1450));
        // y 1451 has no entry in the archive, so the lookup gives null rather than a neighbouring
        // tile.
        assertNull(tile("alps", 12, 2170, 1451));
    }

    @Test
    public void unpackingKeepsEveryEntryInsideTheMapCache() throws Exception {
        File target = new File(mApp.getFilesDir(), "osmdroid/map_cache");
        // The entry "../escaped.png" would resolve to the osmdroid folder just above map_cache;
        // the test requires that no file appears there.
        ZipUtils.unzipLarge(zip("evil.zip", "../escaped.png", "inside.png"), target);
        assertFalse(new File(mApp.getFilesDir(), "osmdroid/escaped.png").exists());
    }
}
