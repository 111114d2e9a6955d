/*
 * Backs up and restores the app database by copying its file. backupDb copies the file into a
 * backup directory on external storage under a timestamped .bak name. The listing methods return
 * the .bak files found there. Restoring writes a chosen copy over the live database file. The
 * folder-and-name overload wraps a File as a DocumentFile and delegates to the URI-based copy,
 * while the deprecated File overload copies through file channels. Results are reported with
 * toasts, and failures end in a null return or a silent return.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;

public class BackupUtils {

    private static final String TAG = "BackupUtils";

    // extensions
    public static final String BACKUP_FILE_EXTENSION = "bak";
    public static final String ZIP_FILE_EXTENSION = "zip";

    // region Get
    public static String getFullDatabasePath(Context context) {
        // Returns null when there is no context, so callers treat a blank path as failure.
        if (Utils.isNull(context))
            return null;
        // The database of the running user (e.g. /data/user/0/a.b/databases/trackerDatabase.db).
        return context.getDatabasePath("trackerDatabase.db").getPath();
    }

    /**
     * Gets the files directory and creates it if necessary.
     *
     * @return null if an error occurs.
     */
    public static File getBackupDirectory(String rootPath, Context context) {
        // A null here means no external storage directory was available for the given root path.
        File backupDirectory = EnvironmentUtils.getExternalStorageDirectory(rootPath, context);
        if (Utils.isNull(backupDirectory))
            return null;
        /* If the path doesn't exist, make any missing directories in the path.
         * Otherwise, we won't be able to store files there.
         * Happens for SD Card directories. */
        if (!backupDirectory.exists()) {
            // If the directories cannot be created, null is returned and every caller treats that
            // as failure.
            if (!backupDirectory.mkdirs())
                return null;
        }
        return backupDirectory;
    }

    /**
     * Gets files in directory.
     * @param rootPath
     * @param context
     * @return backup files
     */
    public static List<File> getBackupFiles(String rootPath, Context context) {
        File backupDirectory = getBackupDirectory(rootPath, context);
        if (Utils.isNull(backupDirectory))
            return null;
        // listFiles returns null when the path is not a directory or cannot be read, which is why
        // this check is needed.
        File filesToDirectory[] = backupDirectory.listFiles();
        if (Utils.isNull(filesToDirectory))
            return null;
        List<File> backupsFiles = new ArrayList<>();
        for (File file : filesToDirectory) {
            if (file.isDirectory())
                continue;
            // If this file is a backup (has the right extension),
            // add it to the list.
            String ext = FileUtils.getFileExtension(file.getName());
            // The comparison is case-sensitive, so a file named "x.BAK" is not listed.
            if (ext.equals(BACKUP_FILE_EXTENSION)) {
                backupsFiles.add(file);
            }
        }
        return backupsFiles;
    }

    /**
     * Gets files names in directory.
     * @param path
     * @param context
     * @return backup file names
     */
    public static List<String> getBackupFileNames(String path, Context context) {
        // A null from the file listing is passed through unchanged, and an empty directory gives
        // an empty list.
        List<File> backupFiles = getBackupFiles(path, context);
        if (Utils.isNull(backupFiles))
            return null;
        List<String> fileNames = new ArrayList<>();
        for (File file : backupFiles) {
            String fileName = file.getName();
            fileNames.add(fileName);
        }
        return fileNames;
    }
    // endregion

    // region Backup/Restore
    /**
     * Backup database.
     * @param path
     * @param context
     * @return backup (new) file name
     */
    public static String backupDb(String path, Context context) {
        try {
            if (Utils.isNull(context))
                return null;
            File backupDirectory = getBackupDirectory(path, context);
            if (Utils.isNull(backupDirectory))
                return null;
            // ensure sd card is writable
            if ( (backupDirectory.canWrite()) ) {
                String fullDbPath = getFullDatabasePath(context);
                if (StringUtils.isNullOrBlank(fullDbPath))
                    return null;
                File dbSource = new File(fullDbPath);
                String newFileName = getNewBackupFileName();
                File dbBackup = new File(backupDirectory, newFileName);
                // try-with-resources closes both channels even when the copy throws. The backup
                // file is created fresh under a new name, so no earlier backup is overwritten.
                try (FileChannel src = new FileInputStream(dbSource).getChannel();
                     FileChannel dst = new FileOutputStream(dbBackup).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                // The toast shows the new file name, which is also returned to the caller.
                ToastUtils.showToastLong(context.getString(R.string.backup_completed, newFileName), context);
                return newFileName;
            }
        } catch (Exception e) {
            // Any failure while copying ends here with a failure toast and a null return.
            ToastUtils.showToastLong(context.getString(R.string.backup_failed), context);
        }
        return null;
    }

    /**
     * Restore database.
     * @param folderName
     * @param fileName
     * @param context
     */
    public static void restoreDb(String folderName, String fileName, Context context) {
        try {
            File backupDirectory = getBackupDirectory(folderName, context);
            if (Utils.isNull(backupDirectory))
                return;
            File newFile = new File(backupDirectory, fileName);
            // Wrapping the file as a DocumentFile lets a file from the backup folder follow the
            // same restore path as one picked by URI.
            restoreDb(DocumentFile.fromFile(newFile), context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }

    /**
     * Restores DB.
     * @param documentFile
     * @param context
     */
    public static void restoreDb(DocumentFile documentFile, Context context) {
        try {
            if (Utils.isNullVarArgs(documentFile, context))
                return;
            // A missing source returns without any toast, so the user gets no completed or failed
            // message.
            if (!documentFile.exists())
                return;
            String fullDbPath = getFullDatabasePath(context);
            if (StringUtils.isNullOrBlank(fullDbPath))
                return;
            File dbTarget = new File(fullDbPath);
            // The content at the URI is written to the live database path, replacing the current
            // database file.
            FileUtils.OtherFileUtils.saveFileFromUri(context, documentFile.getUri(), dbTarget.getPath());
            ToastUtils.showToastLong(R.string.restore_completed, context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }

    /**
     * Restores DB.
     * @param file
     * @param context
     */
    @Deprecated
    public static void restoreDb(File file, Context context) {
        try {
            if (Utils.isNullVarArgs(file, context))
                return;
            // As in the URI overload, a missing file returns with no message.
            if (!file.exists())
                return;
            String fullDbPath = getFullDatabasePath(context);
            if (StringUtils.isNullOrBlank(fullDbPath))
                return;
            File dbTarget = new File(fullDbPath);
            // The database file is overwritten in place with a byte copy of the backup, starting
            // at position 0.
            try (FileChannel src = new FileInputStream(file).getChannel();
                 FileChannel dst = new FileOutputStream(dbTarget).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
            ToastUtils.showToastLong(R.string.restore_completed, context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }
    // endregion

    /**
     * Returns name for the new backup file.
     * @return new file name
     */
    private static String getNewBackupFileName() {
        // Uses the device's local time.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR); // this is 4 digit year
        // Calendar months start at 0, so 1 is added to get 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int msec = calendar.get(Calendar.MILLISECOND);

        // The name has the form year, month, day, an underscore, then hour, minute, second and
        // milliseconds. Milliseconds are padded to only two digits: a time of 09:05:03 with 7 ms
        // gives "09050307", but with 123 ms it gives "090503123", so name lengths vary.
        String newFileName = String.valueOf(year)
                + String.format(Locale.getDefault(), "%02d", month)
                + String.format(Locale.getDefault(), "%02d", day)
                + "_"
                + String.format(Locale.getDefault(), "%02d", hour)
                + String.format(Locale.getDefault(), "%02d", minute)
                + String.format(Locale.getDefault(), "%02d", second)
                + String.format(Locale.getDefault(), "%02d", msec)
                + "." + BACKUP_FILE_EXTENSION;
        return newFileName;
    }


}
