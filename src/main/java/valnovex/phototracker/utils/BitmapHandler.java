/*
 * Turns a photo or a URL into a file and decodes it at a requested quality, optionally scaled to a
 * width or size. For a photo, getPhotoFile tries the local file, then the cached cloud copy, then
 * downloads from the first cloud (VK, then Flickr, then Mail.ru) whose id and link are present.
 * For a URL, getUrlFile names the cache file after the URL's MD5 hash. download writes to a
 * ".part" file and renames it once the body is complete. Failures at any step are logged and give
 * null instead of throwing.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import valnovex.phototracker.flickr.Flickr;
import valnovex.phototracker.model.TrackPhoto;

/**
 * Gives the bitmap of a photo: from its local file, else from the cached copy of a photo cloud, else
 * downloaded from the cloud (VK, Flickr, Mail.ru links) into the photo cache. Called off the main thread.
 */
public class BitmapHandler {
    private static final String TAG = "BitmapHandler";
    private static final String URL_PREFIX = "url_";
    private static final int TIMEOUT = 30000;

    /**
     * Created by the first call to get and reused afterwards; contexts passed to later calls are
     * ignored.
     */
    private static BitmapHandler mBitmapHandler;

    private final Context mContext;

    private BitmapHandler(Context context) {
        // The application context is kept, so the shared instance does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public static BitmapHandler get(Context context) {
        if (Utils.isNull(mBitmapHandler)) {
            mBitmapHandler = new BitmapHandler(context);
        }
        return mBitmapHandler;
    }

    public Bitmap getBitmap(TrackPhoto photo, BitmapUtils.BitmapQuality quality) {
        return readBitmap(getPhotoFile(photo), quality);
    }

    public Bitmap getBitmapScaleToFitWidth(TrackPhoto photo, int widthLandscape, int widthPortrait, BitmapUtils.BitmapQuality quality) {
        // The target width is chosen by the current screen orientation.
        return BitmapUtils.scaleToFitWidth(getBitmap(photo, quality), getWidth(widthLandscape, widthPortrait));
    }

    /**
     * The photo scaled so that its shorter side is the given size.
     */
    public Bitmap getBitmapScaleToSize(TrackPhoto photo, int size, BitmapUtils.BitmapQuality quality) {
        Bitmap bitmap = getBitmap(photo, quality);
        if (Utils.isNull(bitmap)) return null;
        // The shorter side is fitted: a 3000x2000 photo at size 300 becomes 450x300 through height
        // fitting, and a 2000x3000 photo becomes 300x450 through width fitting.
        return bitmap.getWidth() <= bitmap.getHeight() ? BitmapUtils.scaleToFitWidth(bitmap, size)
                : BitmapUtils.scaleToFitHeight(bitmap, size);
    }

    public Bitmap getBitmapOriginalByURL(String url) {
        return readBitmap(getUrlFile(url), BitmapUtils.BitmapQuality.ORIGINAL);
    }

    public Bitmap getBitmapScaleToFitWidth(String url, int widthLandscape, int widthPortrait) {
        return BitmapUtils.scaleToFitWidth(readBitmap(getUrlFile(url), BitmapUtils.BitmapQuality.GOOD),
                getWidth(widthLandscape, widthPortrait));
    }

    private int getWidth(int widthLandscape, int widthPortrait) {
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? widthPortrait : widthLandscape;
    }

    private static Bitmap readBitmap(File file, BitmapUtils.BitmapQuality quality) {
        // A missing file gives null without logging; a decoding failure is logged and also gives
        // null.
        if (Utils.isNull(file) || !file.exists()) return null;
        try {
            return BitmapUtils.readBitmap(file, quality);
        } catch (IOException e) {
            Log.w(TAG, "readBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * The local file, the cached cloud copy, or the cloud copy downloaded now; null when none is found.
     */
    private File getPhotoFile(TrackPhoto photo) {
        if (Utils.isNull(photo)) return null;
        File file = FileUtils.getPhotoFile(photo.getPhotoFileName(), mContext);
        // Local file first, then the cache, so the network is used only when neither exists on
        // disk.
        if (!Utils.isNull(file) && file.exists()) return file;
        file = FileTrackUtils.getCachePhotoFile(photo, mContext);
        if (!Utils.isNull(file) && file.exists()) return file;

        try {
            // VK is used only when both the photo id and the large link are set.
            if (!StringUtils.isNullOrBlank(photo.getVKPhotoid()) && !StringUtils.isNullOrBlank(photo.getVKSrc_large()))
                return download(photo.getVKSrc_large(), FileUtils.getCachePhotoFile(FileTrackUtils.getVKFileName(photo), mContext));
            if (!StringUtils.isNullOrBlank(photo.getFlickrPhotoid())) {
                String url = new Flickr(mContext).getPhotoSourceUrl(photo.getFlickrPhotoid());
                if (!StringUtils.isNullOrBlank(url))
                    return download(url, FileUtils.getCachePhotoFile(FileTrackUtils.getFlickrFileName(photo), mContext));
            }
            // The two Mail.ru links are combined through coalesce, with the big link listed first.
            String mailRUUrl = StringUtils.coalesce(photo.getMailRUSrc_big(), photo.getMailRUSrc());
            if (!StringUtils.isNullOrBlank(photo.getMailRUPhotoid()) && !StringUtils.isNullOrBlank(mailRUUrl))
                return download(mailRUUrl, FileUtils.getCachePhotoFile(FileTrackUtils.getMailRUFileName(photo), mContext));
        } catch (Exception e) {
            Log.w(TAG, "getPhotoFile: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    /**
     * The cached copy of the image at the URL, downloaded when absent.
     */
    private File getUrlFile(String url) {
        if (StringUtils.isNullOrBlank(url)) return null;
        try {
            // The 16-byte digest is printed as 32 hex digits; %032x pads leading zeros, so a
            // digest starting with byte 0x0a still gives a 32-character name.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            File file = FileUtils.getCachePhotoFile(URL_PREFIX + String.format("%032x", new BigInteger(1, digest)), mContext);
            // A cache hit skips the network, so new content at the same URL is not fetched again.
            if (file.exists()) return file;
            return download(url, file);
        } catch (Exception e) {
            Log.w(TAG, "getUrlFile: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }

    private static File download(String url, File file) throws IOException {
        // Writing to ".part" first means a broken download never sits under the final name, where
        // the exists() checks would take it for a finished cached copy.
        File tempFile = new File(file.getAbsolutePath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // Any status other than 200 is treated as a failure, including a redirect the
            // connection did not follow.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
            }
        } finally {
            // Runs whether the copy succeeded or threw.
            connection.disconnect();
        }
        // The file appears under its final name only after the whole body is written.
        if (!tempFile.renameTo(file))
            throw new IOException("Cannot store " + file.getAbsolutePath());
        return file;
    }
}
