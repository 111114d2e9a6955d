/*
 * Locates the app's storage directories and provides file, URI and size helpers. Photos go to an
 * attachment directory in external pictures storage, or in internal files when that is
 * unavailable. Cloud photo copies go to a cache subdirectory. Content URIs are resolved to a
 * readable path or copied into another cache subdirectory. Directory getters create their
 * directory when it is missing, so callers can write there straight away, and the file and URI
 * copies share one stream loop.
 */
package valnovex.phototracker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;

import org.apache.sanselan.util.Debug;

/**
 * Where the app keeps its files (photos, photo cache, temporary files) and small file helpers.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final String ATTACHMENT_DIRECTORY = "Travel tracker";
    private static final String CACHE_PHOTO_DIRECTORY = "photos";
    private static final String LOCAL_CACHE_DIRECTORY = "uri";

    /**
     * Photos taken or attached live here; the backup zips this directory.
     */
    public static File getAttachmentDirectory(Context context) {
        // When the external location is null, falls back to a directory of the same name under the
        // app's internal files directory.
        File dir = EnvironmentUtils.getExternalStorageDirectory(Environment.DIRECTORY_PICTURES, ATTACHMENT_DIRECTORY, context);
        if (Utils.isNull(dir))
            dir = new File(context.getFilesDir(), ATTACHMENT_DIRECTORY);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getPhotoFile(String name, Context context) {
        // A null or blank name, or a null context, gives null instead of a File, so callers must
        // check the result.
        if (StringUtils.isNullOrBlank(name) || Utils.isNull(context)) return null;
        return new File(getAttachmentDirectory(context), name);
    }

    /**
     * Local copies of photos downloaded from the photo clouds.
     */
    public static File getCachePhotoDirectory(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_PHOTO_DIRECTORY);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getCachePhotoFile(String name, Context context) {
        if (StringUtils.isNullOrBlank(name) || Utils.isNull(context)) return null;
        return new File(getCachePhotoDirectory(context), name);
    }

    public static File getTempFile(String name, Context context) {
        if (StringUtils.isNullOrBlank(name) || Utils.isNull(context)) return null;
        return new File(context.getCacheDir(), name);
    }

    /**
     * The destination comes first, then the source. Both streams are closed by try-with-resources
     * even when the copy fails, and an existing destination is overwritten.
     */
    public static void copy(File dst, File src) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 at the end of the stream, which ends the loop. Bytes move in chunks of
        // up to 8192, so memory use stays fixed whatever the file size.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (Utils.isNull(closeable)) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "closeQuietly: " + e.getMessage());
        }
    }

    /**
     * Deletes the directory's content, keeping the directory itself.
     */
    public static void clearDirectory(File directory) {
        if (Utils.isNull(directory) || !directory.isDirectory()) return;
        File[] files = directory.listFiles();
        if (Utils.isNull(files)) return;
        for (File file : files) {
            // Subdirectories are emptied first because File.delete removes only empty directories.
            // A failed delete is ignored and leaves that entry in place.
            if (file.isDirectory())
                clearDirectory(file);
            file.delete();
        }
    }

    public static void deleteDirectory(File directory, Context context) {
        clearDirectory(directory);
        // The directory itself is removed after clearing. If some content could not be deleted,
        // this delete fails and is only logged.
        if (!Utils.isNull(directory) && directory.exists() && !directory.delete())
            Log.w(TAG, "deleteDirectory: cannot delete " + directory.getAbsolutePath());
    }

    public static String getFileExtension(String fileName) {
        if (StringUtils.isNullOrBlank(fileName)) return StringUtils.EMPTY_STRING;
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a directory name, so "a.b/c" gives an empty
        // extension. "archive.tar.gz" gives "gz", and "name." gives an empty string.
        if (dot < 0 || dot < fileName.lastIndexOf('/')) return StringUtils.EMPTY_STRING;
        return fileName.substring(dot + 1);
    }

    /**
     * The extension of the file name behind the URI, else the one of its MIME type; null when unknown.
     */
    public static String getFileExtension(Uri uri, Context context) {
        // The name comes from the provider's display name or the URI's last segment. Only when
        // that has no extension is the MIME type consulted, for example "image/png" giving "png".
        String ext = getFileExtension(OtherFileUtils.getFileName(context, uri));
        if (!StringUtils.isNullOrBlank(ext)) return ext;
        String type = context.getContentResolver().getType(uri);
        return Utils.isNull(type) ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    }

    public static String getFileNameWithoutExtension(String fileName) {
        if (StringUtils.isNullOrBlank(fileName)) return fileName;
        // Directory parts are dropped first, so "/a/b/photo.jpg" gives "photo". A name starting
        // with a dot, such as ".nomedia", gives an empty string.
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static Date getFileDateModified(File file) {
        return new Date(file.lastModified());
    }

    public static long getFileSize(File file) {
        if (Utils.isNull(file) || !file.exists()) return 0;
        return file.length();
    }

    /**
     * For example 1536 gives "1.5 KB", 3145728 gives "3 MB".
     */
    public static String getFileSizeFormatted(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // group is the whole power of 1024 below the size: 1023 gives 0 ("1,023 B") and 1048576
        // gives 2 ("1 MB"). It is capped at TB, so larger sizes show as many TB. DecimalFormat
        // uses the default locale's separators.
        int group = (int) (Math.log10(size) / Math.log10(1024));
        group = Math.min(group, units.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    private static long getDirectorySize(File directory) {
        long size = 0;
        if (Utils.isNull(directory)) return size;
        File[] files = directory.listFiles();
        // listFiles is null for a plain file or an unreadable directory. A plain file then counts
        // with its own length, and anything else counts as 0.
        if (Utils.isNull(files)) return directory.isFile() ? directory.length() : 0;
        for (File file : files) {
            size += file.isDirectory() ? getDirectorySize(file) : file.length();
        }
        return size;
    }

    public static long getDirectorySizeMb(File directory) {
        // Integer division truncates, so 1.9 MB of content gives 1.
        return getDirectorySize(directory) / (1024L * 1024L);
    }

    public static long getDirectorySizeFastKb(File directory) {
        return getDirectorySize(directory) / 1024L;
    }

    /**
     * The local path of the file behind the URI: the file itself for file URIs, the media store's
     * path when it gives one, else a local copy in the cache.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (Utils.isNullVarArgs(context, uri)) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (!Utils.isNull(cursor) && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    // The DATA path is used only when this process can read it. Otherwise, as when
                    // the column is absent or the query throws, the content is copied into the
                    // cache.
                    if (!StringUtils.isNullOrBlank(path) && new File(path).canRead())
                        return path;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getPathFromUri: " + e.getMessage());
        }
        return getPathFromUriWithForceLocalCache(context, uri);
    }

    /**
     * Copies the content behind the URI into the cache and returns the copy's path (null on error).
     */
    public static String getPathFromUriWithForceLocalCache(Context context, Uri uri) {
        if (Utils.isNullVarArgs(context, uri)) return null;
        String fileName = OtherFileUtils.getFileName(context, uri);
        if (StringUtils.isNullOrBlank(fileName)) fileName = "file";
        File dir = new File(context.getCacheDir(), LOCAL_CACHE_DIRECTORY);
        dir.mkdirs();
        // getName strips any directory parts from the display name, so the copy stays inside the
        // uri cache directory. A later URI with the same name overwrites the earlier copy.
        File file = new File(dir, new File(fileName).getName());
        return OtherFileUtils.saveFileFromUri(context, uri, file.getAbsolutePath()) ? file.getAbsolutePath() : null;
    }

    public static class OtherFileUtils {

        /**
         * The display name of the content behind the URI, else the URI's last path segment.
         */
        public static String getFileName(Context context, Uri uri) {
            if (Utils.isNullVarArgs(context, uri)) return null;
            String result = null;
            // Only content URIs have a provider to ask for DISPLAY_NAME. Other schemes and failed
            // queries fall back to the last path segment, which can be null.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    if (!Utils.isNull(cursor) && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index >= 0) result = cursor.getString(index);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "getFileName: " + e.getMessage());
                }
            }
            if (StringUtils.isNullOrBlank(result))
                result = uri.getLastPathSegment();
            return result;
        }

        public static boolean saveFileFromUri(Context context, Uri uri, String destPath) {
            // Any failure, including a null stream from the resolver, gives false, and the stack
            // trace is logged through Sanselan's Debug.
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(destPath)) {
                if (Utils.isNull(in)) return false;
                copy(in, out);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "saveFileFromUri: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                return false;
            }
        }
    }
}
