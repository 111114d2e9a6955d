/*
 * Creates and extracts zip archives on device storage. zip writes one file, or every file under a
 * directory tree, into an archive; entry names come from cutting a fixed prefix length off each
 * path. Extraction reads entries either by random access through ZipFile or one after another
 * through ZipInputStream, and each target path goes through checkInsideDirectory before anything
 * is written, so an entry that resolves outside the target directory aborts with IOException. The
 * listing methods report top-level directory entries. Failures are caught and logged; the result
 * is false or null, or just the log for unzipLarge.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.sanselan.util.Debug;

public class ZipUtils
{
    private static final String TAG = "ZipUtils";
    private static final int BUFFER_SIZE = 2048;

    /**
     * Returns true only once the archive stream has closed, because closing ZipOutputStream is
     * what writes the zip's central directory. On any exception it logs and returns false, and a
     * partly written zip file may be left behind.
     */
    public static boolean zip(final File sourceDirectoryOrGivenFile, final File zipFile, final boolean includeSourceDirectory)
    {
        boolean result = false;
        FileOutputStream fileOutputStream = null;
        try
        {
            // A call rejected by this check returns false before the output file is created.
            if (Utils.isNullVarArgs(sourceDirectoryOrGivenFile, zipFile))
                return false;

            fileOutputStream = new FileOutputStream(zipFile);
            final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            if (sourceDirectoryOrGivenFile.isDirectory())
            {
                // The prefix length decides entry names. For source /sdcard/photos the parent
                // /sdcard is 7 characters, so 8 is cut and /sdcard/photos/a.jpg becomes
                // photos/a.jpg. In the other branch 15 characters are cut, giving a.jpg.
                if (includeSourceDirectory && !Utils.isNull(sourceDirectoryOrGivenFile.getParent()))
                { // include the directory name in the zip file
                    zipSubFolder(zos, sourceDirectoryOrGivenFile, sourceDirectoryOrGivenFile.getParent().length() + 1);
                }
                else
                { //not include the directory name
                    zipSubFolder(zos, sourceDirectoryOrGivenFile, sourceDirectoryOrGivenFile.getPath().length() + 1);
                }
            }
            else
            {
                // A single file becomes one entry named by its last path component, so the archive
                // has no folder level.
                final byte[] buffer = new byte[BUFFER_SIZE];
                final FileInputStream fin = new FileInputStream(sourceDirectoryOrGivenFile);
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(fin, BUFFER_SIZE);
                final ZipEntry entry = new ZipEntry(getLastPathComponent(sourceDirectoryOrGivenFile.getPath()));
                entry.setTime(sourceDirectoryOrGivenFile.lastModified()); // not sure if really need this, maybe not
                zos.putNextEntry(entry);
                int count;
                while ((count = bufferedInputStream.read(buffer, 0, BUFFER_SIZE)) != -1)
                {
                    zos.write(buffer, 0, count);
                }
                bufferedInputStream.close();
            }
            zos.close();
            result = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "zip: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
        finally
        {
            // Closes the raw file stream when an exception stops the method before zos.close ran.
            FileUtils.closeQuietly(fileOutputStream);
        }

        return result;
    }

    /**
     * Splits on forward slashes only. /sdcard/a.jpg gives a.jpg; a path made only of slashes
     * splits into no segments and takes the early return.
     */
    private static String getLastPathComponent(String filePath)
    {
        String[] segments = filePath.split("/");
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }


    /**
     * Walks the tree depth first and adds an entry only for files, so empty directories leave
     * nothing in the archive. The same basePathLength is passed down every level, so nested files
     * keep their path relative to the chosen base.
     */
    private static void zipSubFolder(final ZipOutputStream out, final File folder, final int basePathLength) throws IOException
    {
        if (Utils.isNull(folder) || !folder.exists())
            return;
        final File[] fileList = folder.listFiles();
        BufferedInputStream bufferedInputStream;
        // listFiles returns null when the folder cannot be listed; that folder is then skipped
        // silently.
        if (Utils.isNull(fileList))
            return;
        for (File file : fileList)
        {
            if (file.isDirectory())
            {
                zipSubFolder(out, file, basePathLength);
            }
            else
            {
                final byte[] buffer = new byte[BUFFER_SIZE];
                final String filePath = file.getPath();
                final String unmodifiedFilePath = filePath.substring(basePathLength);

                final FileInputStream fileInputStream = new FileInputStream(filePath);
                bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER_SIZE);

                final ZipEntry entry = new ZipEntry(unmodifiedFilePath);
                entry.setTime(file.lastModified()); // not sure if really need this, maybe not
                out.putNextEntry(entry);
                int count;
                while ((count = bufferedInputStream.read(buffer, 0, BUFFER_SIZE)) != -1)
                {
                    out.write(buffer, 0, count);
                }
                bufferedInputStream.close();
            }
        }
    }

    /**
     * Uses ZipFile, which gives each entry its own stream; that stream is closed after
     * processZipEntry has written the entry out.
     */
    @Deprecated
    public static boolean unzip(final File zipFile, final File targetDirectory)
    {
        boolean result = false;
        ZipFile zin = null;
        try
        {
            if (Utils.isNull(zipFile) || !zipFile.exists())
                return false;
            if (Utils.isNull(targetDirectory))
                return false;
            // The target is created up front so that checkInsideDirectory has an existing
            // directory to compare canonical paths against.
            targetDirectory.mkdirs();

            File file = zipFile;

            zin = new ZipFile(file);

            Enumeration<?> enumeration = zin.entries();

            ZipEntry ze = null;

            while (enumeration.hasMoreElements()) {
                ze = (ZipEntry) enumeration.nextElement();
                BufferedInputStream is = new BufferedInputStream(zin.getInputStream(ze));

                processZipEntry(ze, is, targetDirectory);
                is.close();
            }

            result = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "unzip: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
        finally
        {
            if (zin != null)
                try
                {
                    zin.close();
                }
                catch (IOException ignored)
                {
                }
        }

        return result;
    }

    /**
     * Reads the archive through the ContentResolver, so a DocumentFile from the storage access
     * framework works where no plain File path exists.
     */
    public static boolean
    unzip(final DocumentFile zipFile, final File targetDirectory, final Context context)
    {
        boolean result = false;
        ZipInputStream zin = null;
        try
        {
            if (Utils.isNull(zipFile) || !zipFile.exists())
                return false;
            if (Utils.isNull(targetDirectory))
                return false;
            targetDirectory.mkdirs();

            zin = new ZipInputStream(context.getContentResolver().openInputStream(zipFile.getUri()));
            ZipEntry entry;
            while ((entry = zin.getNextEntry())!= null)
            {
                // On a ZipInputStream, read returns -1 at the end of the current entry, so
                // processZipEntry copies exactly one entry and getNextEntry moves to the next.
                // processZipEntry must not close this shared stream.
                processZipEntry(entry, zin, targetDirectory);
            }

            result = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "unzip: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
        finally
        {
            if (zin != null)
                try
                {
                    zin.close();
                }
                catch (IOException ignored)
                {
                }
        }

        return result;
    }

    /**
     * Collects the names of top-level directory entries; returns null on failure and an empty list
     * when there are none.
     */
    @Deprecated
    public static List<String> unzipDirectoryList_Deprecated(final File zipFile)
    {
        List<String> result = null;
        ZipFile zin = null;
        try
        {
            if (Utils.isNull(zipFile) || !zipFile.exists())
                return null;
            // The ZipFile constructor that takes a charset exists from API 24 on. ISO-8859-1 maps
            // every byte of a name to a character, so names are not decoded as UTF-8.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                zin = new ZipFile(zipFile, StandardCharsets.ISO_8859_1);
            }
            else
            {
                zin = new ZipFile(zipFile);
            }
            Enumeration<?> enumeration = (Enumeration<?>)zin.entries();

            result = new ArrayList<String>();
            ZipEntry ze = null;
            while (enumeration.hasMoreElements())
            {
                // Only entries marked as directories are counted. Archives written by zip above
                // hold file entries only, so they yield an empty list.
                ze = (ZipEntry) enumeration.nextElement();
                if (ze.isDirectory())
                {
                     File file = new File (ze.getName());
                     if (Utils.isNull(file.getParent()))
                         result.add(file.getName());
                }
            }

        }
        catch (Exception e)
        {
            Log.e(TAG, "unzipDirectoryList: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
            result = null;
        }
        finally
        {
            if (zin != null)
            {
                try
                {
                    zin.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }

        return result;
    }

    /**
     * Streams the archive and keeps top-level directory names. The entry photos/ gives photos;
     * photos/sub/ has parent photos and is skipped. Returns an empty list when none match and null
     * on failure.
     */
    public static List<String> unzipDirectoryList(final File zipFile)
    {
        List<String> result = null;
        FileInputStream fileInputStream = null;
        ZipInputStream zis = null;
        try
        {
            fileInputStream = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(fileInputStream));

            ZipEntry entry;
            result = new ArrayList<String>();
            while ((entry = zis.getNextEntry())!= null)
            {
                if (entry.isDirectory())
                {
                    File file = new File (entry.getName());
                    if (Utils.isNull(file.getParent()))
                        result.add(file.getName());
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "unzipDirectoryList: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
            result = null;
        }
        finally
        {
            try
            {
                if (zis != null)
                {
                    zis.close();
                }
                if (fileInputStream != null)
                {
                    fileInputStream.close();
                }
            }
            catch (IOException e)
            {
            }
        }
        return result;
    }

    /**
     * Extracts sequentially, entry by entry. It returns nothing, so a failure is visible only in
     * the log, and files written before the failure stay in place.
     */
    public static void unzipLarge(final File zipFile, final File targetDirectory)
    {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        try
        {
            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            int count;
            // This local buffer size shadows the class constant for this method only.
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((ze = zis.getNextEntry()) != null)
            {
                File file = new File(targetDirectory.getPath() + "/" + ze.getName());
                // The containment check runs before any directory or file is created for the
                // entry, so an entry outside the target stops extraction before touching disk.
                checkInsideDirectory(file, targetDirectory, ze.getName());
                if (ze.isDirectory())
                {
                    // Directory entries only create folders. A file's parent folders are also made
                    // below, for archives that list files without their folders.
                    file.mkdirs();
                    continue;
                }
                if (!Utils.isNull(file.getParentFile()))
                    file.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(file);
                try
                {
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout, BUFFER_SIZE);
                    while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1)
                    {
                        bufferedOutputStream.write(buffer, 0, count);
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
                finally
                {
                    FileUtils.closeQuietly(fout);
                }
            }
            zis.close();
            fis.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "unzipFileIntoDirectory: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
        finally
        {
            FileUtils.closeQuietly(zis);
            FileUtils.closeQuietly(fis);
        }
    }

    /**
     * Returns the name of the first top-level directory entry in archive order and stops reading
     * there. It returns null when there is none, and also on failure.
     */
    public static String unzipParentDirectory(final File zipFile)
    {
        String result = null;
        FileInputStream fileInputStream = null;
        ZipInputStream zis = null;
        try
        {
            fileInputStream = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(fileInputStream));

            ZipEntry entry;
            while ((entry = zis.getNextEntry())!= null)
            {
                if (entry.isDirectory())
                {
                    File file = new File (entry.getName());
                    if (Utils.isNull(file.getParent()))
                    {
                        result = file.getName();
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "unzipParentDirectory: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
            result = null;
        }
        finally
        {
            try
            {
                if (zis != null)
                {
                    zis.close();
                }
                if (fileInputStream != null)
                {
                    fileInputStream.close();
                }
            }
            catch (IOException e)
            {
            }
        }
        return result;
    }

    /**
     * Shared by both unzip methods. It writes one entry's bytes from whatever stream the caller
     * positioned on that entry, and it closes only its own output stream.
     */
    private static void processZipEntry(final ZipEntry ze, final InputStream zin, final File targetDirectory) throws IOException
    {
        final String fileName = ze.getName();
        final File file = new File(targetDirectory, fileName);
        checkInsideDirectory(file, targetDirectory, fileName);
        final File dir = file.getParentFile();
        // Parents are made even for directory entries, and new File(target, "photos/") resolves to
        // the photos folder, so a directory entry's own parent exists before the return below.
        if (!Utils.isNull(dir) && !dir.exists())
            dir.mkdirs();
        if (ze.isDirectory())
        {
            return;
        }
        final int BUFFER_SIZE = 2048;
        final byte data[] = new byte[BUFFER_SIZE];

        // An existing file at this path is overwritten.
        FileOutputStream fout = new FileOutputStream(file);
        try
        {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout, BUFFER_SIZE);
            int count;
            while ((count = zin.read(data, 0, BUFFER_SIZE)) != -1)
            {
                bufferedOutputStream.write(data, 0, count);
            }
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        }
        finally
        {
            FileUtils.closeQuietly(fout);
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. For target
     * /data/out, the entry ../x resolves to /data/x and is rejected. The appended separator keeps
     * a sibling such as /data/outside from passing as a prefix match, and a path equal to the
     * target itself is allowed.
     */
    private static void checkInsideDirectory(final File file, final File targetDirectory, final String entryName) throws IOException
    {
        final String targetPath = targetDirectory.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String basePath = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;
        if (!filePath.equals(targetPath) && !filePath.startsWith(basePath))
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
    }
}
