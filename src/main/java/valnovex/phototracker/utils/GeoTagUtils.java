/*
 * Reads and writes a photo's GPS position through Sanselan. Reading takes a JPEG's EXIF block and
 * converts its GPS fields to signed degrees. Writing copies the existing EXIF tags into an output
 * set and replaces the GPS fields. It then writes a losslessly rewritten JPEG to a temporary file
 * beside the photo and moves that over the original.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.apache.sanselan.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import valnovex.phototracker.model.TrackLocation;

/**
 * Reads and writes the GPS position in a JPEG's EXIF data.
 */
public class GeoTagUtils {

    private static final String TAG = "GeoTagUtils";

    /**
     * The position stored in the photo, or null when it has none or cannot be read.
     */
    public static TrackLocation getGeoTag(File file, Context context) {
        if (Utils.isNull(file) || !file.exists()) return null;
        try {
            IImageMetadata metadata = Sanselan.getMetadata(file);
            // Non-JPEG files, files without EXIF and EXIF without GPS fields all give null.
            if (!(metadata instanceof JpegImageMetadata)) return null;
            TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
            if (Utils.isNull(exif)) return null;
            TiffImageMetadata.GPSInfo gps = exif.getGPS();
            if (Utils.isNull(gps)) return null;
            // TrackLocation takes longitude first. East and north come out positive, so south and
            // west come out negative.
            return new TrackLocation(gps.getLongitudeAsDegreesEast(), gps.getLatitudeAsDegreesNorth());
        } catch (Exception e) {
            Log.w(TAG, "getGeoTag: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }

    /**
     * Writes the position into the photo's EXIF data, keeping its other tags.
     */
    public static void setGeoTag(File file, TrackLocation location) {
        if (Utils.isNull(file) || !file.exists() || Utils.isNull(location)) return;
        // The rewrite reads the original while it writes, so the result must go to a separate file
        // beside it.
        File tempFile = new File(file.getAbsolutePath() + ".tmp");
        try {
            TiffOutputSet outputSet = null;
            IImageMetadata metadata = Sanselan.getMetadata(file);
            if (metadata instanceof JpegImageMetadata) {
                TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
                if (!Utils.isNull(exif))
                    outputSet = exif.getOutputSet();
            }
            if (Utils.isNull(outputSet))
                outputSet = new TiffOutputSet();
            outputSet.setGPSInDegrees(location.getLongitude(), location.getLatitude());
            try (OutputStream os = new FileOutputStream(tempFile)) {
                new ExifRewriter().updateExifMetadataLossless(file, os, outputSet);
            }
            // When the rename fails, the temporary file is copied over the photo (copy takes the
            // destination first) and then removed.
            if (!tempFile.renameTo(file)) {
                FileUtils.copy(file, tempFile);
                tempFile.delete();
            }
        } catch (Exception e) {
            // On failure the temporary file is removed and the error is only logged, so callers
            // get no signal.
            tempFile.delete();
            Log.w(TAG, "setGeoTag: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }
}
