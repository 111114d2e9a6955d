/*
 * Handles the app's backups from the UI side: creating, sharing, listing, deleting and restoring
 * the app database together with an optional attachments archive. A backup file in the backup
 * directory can have a companion zip whose name comes from getAttachmentsFileName, and each
 * operation on a named backup finds that companion by the same rule. backupDbConfirm leads to
 * backupDb, which writes the database copy, optionally zips the attachment directory, and then
 * opens a share intent. Restores started from the list dialog, a row menu or a document picker all
 * end in the DocumentFile form of restoreDbStage2. That method asks for confirmation before it
 * closes the database, restores it and unzips the attachments.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.GenericFileProvider;
import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.widget.WidgetHelper;

public class BackupUtilsHelper {

    /**
     * Lets a backup list refresh after a row action; the rows built here always pass true, both
     * after a restore and after a delete.
     */
    public interface OnUpdateCallback {
        void onUpdateUI(boolean isRestored);
    }

    /**
     * Reports the outcome of a restore confirmation: OnCompleted after the restore steps have run,
     * OnCancel when the confirmation is cancelled (the legacy path never calls OnCancel).
     */
    public interface OnCallback {
        void OnCancel();
        void OnCompleted();
    }

    private static final String TAG = "BackupUtilsHelper";

    /**
     * Sends the named backup, plus its attachments zip when one exists beside it, in one
     * ACTION_SEND_MULTIPLE intent. A blank name or a missing backup file does nothing.
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an activity.
     */
    private static void shareBackup(final String fileName, final String title, final Context context) {
        if (StringUtils.isNullOrBlank(fileName)) {
            return;
        }

        File outputFile = new File(BackupUtils.getBackupDirectory("Travel tracker", context), fileName);
        if (outputFile.exists()) {
            Intent intentShareFile = new Intent(Intent.ACTION_SEND_MULTIPLE);

            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, title);
            intentShareFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ArrayList<Uri> sendFileUris = new ArrayList<>();
            // Files are handed over as GenericFileProvider content URIs rather than raw file
            // paths.
            sendFileUris.add(GenericFileProvider.getUriForFile(context, outputFile));

            String fileNameNoExt = FileUtils.getFileNameWithoutExtension(fileName);
            String attachmentsFileName = getAttachmentsFileName(fileNameNoExt);
            File zipFile = new File(BackupUtils.getBackupDirectory("Travel tracker", context), attachmentsFileName);
            if (zipFile.exists()) {
                sendFileUris.add(GenericFileProvider.getUriForFile(context, zipFile));
            }
            intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendFileUris);

            // The wildcard MIME type covers a stream list that can mix the database backup with a
            // zip archive.
            intentShareFile.setType("*/*");
            context.startActivity(intentShareFile);
        }
    }

    /**
     * Returns quietly when the context is null or storage permission is not granted, so nothing is
     * written or shared in those cases. The zip is only created when the full-backup setting is
     * on; otherwise only the database copy is new, though shareBackup still attaches an existing
     * zip with the matching name if one is on disk.
     */
    private static void backupDb(final String title, final Context context) {
        if (Utils.isNull(context)) {
            return;
        }

        if (!PermissionsHelper.checkStoragePermissions(context)) {
            return;
        }

        // The operation database is closed before BackupUtils.backupDb writes the backup, so the
        // copy is taken while that database is closed.
        DbSchemaHelper.get(context).closeOperationDatabase();

        String backupFileName = BackupUtils.backupDb("Travel tracker", context);

        // attachments archive name
        String fileNameNoExt = FileUtils.getFileNameWithoutExtension(backupFileName);
        // The companion name is derived from the returned backup name; for example, a name without
        // extension of db_1 gives db_1_attachments.zip.
        String attachmentsFileName = getAttachmentsFileName(fileNameNoExt);
        File backupDir = BackupUtils.getBackupDirectory("Travel tracker", context);
        File zipFile = new File(backupDir, attachmentsFileName);

        if (Settings.get(context).isFullBackupCreation()) {
            // full backup
            File outputDir = FileUtils.getAttachmentDirectory(context);
            File outputFile = zipFile;
            boolean isEncrypt = false;
            // The whole attachment directory is packed into the companion zip without encryption.
            ZipUtils.zip(outputDir, outputFile, isEncrypt);
        }

        shareBackup(backupFileName, title, context);
    }

    /**
     * Entry point for creating a backup. On non-pro installs the full-backup flag is reset to
     * false first. When the ask setting is off, the stored full-backup flag decides the kind of
     * backup and no dialog is shown.
     */
    public static void backupDbConfirm(final String title, final Context context) {
        if (Utils.isNull(context)) {
            return;
        }

        if (!ProtectUtils.isProLegalVersion(context)) {
            Settings.get(context).setFullBackupCreation(false);
        }

        if (!Settings.get(context).isAskBackupCreation()) {
            backupDb(title, context);
            return;
        }

        // Three-way prompt: positive makes a full backup, negative makes a database-only backup,
        // and neutral only closes the dialog. In all three cases the checkbox is stored inverted,
        // so ticking it turns off future prompts.
        MessageUtils.showMessageBoxWithOption(R.string.ask_confirm_backup_title,
                R.string.ask_confirm_backup_message,
                R.string.ask_confirm_backup_ok,
                R.string.ask_confirm_backup_negative,
                R.string.dialog_button_cancel,
                0,
                R.drawable.ic_cloud_upload,
                context, new MessageUtils.onDialogFinishedWithOption() {
                    @Override
                    public void onPositivePressed(boolean isCheckBoxChecked) {
                        // do not ask again
                        Settings.get(context).setAskBackupCreation(!isCheckBoxChecked);
                        // full backup
                        Settings.get(context).setFullBackupCreation(true);
                        backupDb(title, context);
                    }

                    @Override
                    public void onNegativePressed(boolean isCheckBoxChecked) {
                        // do not ask again
                        Settings.get(context).setAskBackupCreation(!isCheckBoxChecked);
                        // dbOnly backup
                        Settings.get(context).setFullBackupCreation(false);
                        backupDb(title, context);
                    }

                    @Override
                    public void onNeutralPressed(boolean isCheckBoxChecked) {
                        // Cancelling still saves the don't-ask choice, but it leaves the
                        // full-backup flag unchanged and creates no backup.
                        Settings.get(context).setAskBackupCreation(!isCheckBoxChecked);
                    }
                });
    }

    /**
     * Asks for confirmation, then calls FileUtils.clearDirectory on the whole backup directory and
     * shows a toast; cancelling does nothing.
     */
    public static void clearBackupFiles(final Context context) {
        if (Utils.isNull(context)) {
            return;
        }

        MessageUtils.showMessageBox(R.string.clear_backup_files_dialog_title,
                R.string.clear_backup_files_dialog_message, R.string.clear_backup_files_dialog_ok,
                android.R.string.cancel,
                R.mipmap.ic_delete,
                context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String text) {
                        File backupDirectory = BackupUtils.getBackupDirectory("Travel tracker", context);
                        FileUtils.clearDirectory(backupDirectory);
                        ToastUtils.showToastLong(R.string.clear_backup_files_completed, context);
                    }

                    @Override
                    public void onCancelPressed() {
                    }
                });
    }

    /**
     * Naming rule for the companion archive, shared by backup, share, row building, delete and
     * restore. Changing it means existing zips are no longer found. Example: a name without
     * extension of db_1 gives db_1_attachments.zip.
     */
    private static String getAttachmentsFileName(String fileNameNoExt) {
        return fileNameNoExt + "_attachments.zip";
    }

    /**
     * Builds one list row for a backup file, showing its name, combined size and modification
     * date, plus a popup menu for restore, delete and share. Returns null if any argument is null.
     * The file name is also stored as the text view's tag.
     */
    public static View inflateBackupItemView(final File file, LayoutInflater inflater, final Context context, final OnUpdateCallback callback){

        if (Utils.isNullVarArgs(file, inflater, context, callback)) {
            return null;
        }

        View backupItemView = inflater.inflate(R.layout.backup_item, null);

        final WrapContentTextView fileTextView = (WrapContentTextView) backupItemView.findViewById(R.id.file_text_view);
        fileTextView.setText(file.getName());
        fileTextView.setTag(file.getName());

        final TextView sizeTextView = (TextView) backupItemView.findViewById(R.id.size_text_view);
        final TextView dateTextView = (TextView) backupItemView.findViewById(R.id.date_text_view);
        final ImageButton menuButton = (ImageButton) backupItemView.findViewById(R.id.menu_button);

        // The companion zip is looked up by name in the backup directory, not in the given file's
        // own parent directory.
        File zipFile = null;
        String fileNameNoExt = FileUtils.getFileNameWithoutExtension(file.getName());
        String zipFileName = getAttachmentsFileName(fileNameNoExt);
        File zipFileSample = new File(BackupUtils.getBackupDirectory("Travel tracker", context), zipFileName);
        if (zipFileSample.exists()) {
            zipFile = zipFileSample;
        }

        long fileSize = 0L;
        if (file != null) {
            fileSize = FileUtils.getFileSize(file);
        }
        // The size shown covers the backup plus its zip; for example, 2,000,000 + 500,000 bytes
        // gives 2,500,000 before formatting.
        if (zipFile != null) {
            long zipFileSize = FileUtils.getFileSize(zipFile);
            fileSize += zipFileSize;
        }
        String fileSizeStr = FileUtils.getFileSizeFormatted(fileSize);
        sizeTextView.setText(fileSizeStr);

        Date lastModDate = FileUtils.getFileDateModified(file);
        String lastModDateStr = DateUtils.getShortDateFormattedLocale(lastModDate, context);
        dateTextView.setText(lastModDateStr);

        // The menu is built fresh on each tap, so no menu state is kept between clicks.
        menuButton.setOnClickListener(view -> {
            if (Utils.isNull(context))
                return;

            MenuBuilder menuBuilder = new MenuBuilder(context);
            MenuInflater inflater1 = new MenuInflater(context);
            MenuCompat.setGroupDividerEnabled(menuBuilder, true);
            inflater1.inflate(R.menu.menu_backup_item, menuBuilder);

            // Each item the builder reports as visible is set visible again; items hidden in the
            // menu resource are not in this list, so they stay hidden.
            Iterable<? extends MenuItem> iterable = menuBuilder.getVisibleItems();
            for (MenuItem menuItem : iterable) {
                int itemId = menuItem.getItemId();
                menuItem.setVisible(true);
            }
            // MenuPopupHelper anchors the menu to the row's button, and setForceShowIcon makes the
            // item icons appear in the popup.
            MenuPopupHelper optionsMenu = new MenuPopupHelper(context, menuBuilder, menuButton);
            optionsMenu.setForceShowIcon(true);

            menuBuilder.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    int itemId = item.getItemId();

                    switch (itemId) {
                        case R.id.menu_restore_backup_item:
                            // A cancelled restore is ignored; a completed one refreshes the list
                            // through the row callback.
                            restoreDbByFileName(file.getName(), context, new OnCallback() {
                                @Override
                                public void OnCancel() {

                                }

                                @Override
                                public void OnCompleted() {
                                    callback.onUpdateUI(true);
                                }
                            });
                            break;
                        // This id removes the row's backup and its zip after a confirmation.
                        case R.id.menu_delete_photo_item:
                            removeBackupFile(file.getName(), context, callback);
                            break;
                        case R.id.menu_share_item:
                            shareBackup(file.getName(), context.getString(R.string.backup_send_title), context);
                            break;
                    }
                    return false;
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu){

                }

            });

            // Display the menu
            optionsMenu.show();

        });

        return backupItemView;
    }

    /**
     * Asks for confirmation, then deletes the backup file and, if present, its companion zip from
     * the backup directory, and notifies the callback when it is non-null. Errors raised while
     * building or showing the dialog are logged.
     */
    private static void removeBackupFile(String backupFileName, final Context context, final OnUpdateCallback callback) {
        try {
            MessageUtils.showMessageBox(context.getString(R.string.menu_action_delete), context.getString(R.string.remove_backup_confirm_message, backupFileName),
                    context.getString(R.string.remove_confirm_ok), context.getString(android.R.string.cancel),
                    R.mipmap.ic_trash_gray,
                    context, new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String text) {
                            File outputFile = new File(BackupUtils.getBackupDirectory("Travel tracker", context), backupFileName);
                            outputFile.delete();
                            // ext files
                            String fileNameNoExt = FileUtils.getFileNameWithoutExtension(backupFileName);
                            String zipFileName = getAttachmentsFileName(fileNameNoExt);
                            File extFile = new File(BackupUtils.getBackupDirectory("Travel tracker", context), zipFileName);
                            if (extFile.exists()) {
                                extFile.delete();
                            }
                            if (!Utils.isNull(callback)) {
                                callback.onUpdateUI(true);
                            }
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        } catch (Exception ex) {
            Log.e(TAG, "removeBackupFile: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Shows a dialog that lists the backups in the backup directory, with a browse button for
     * files stored elsewhere. It needs a non-null context and activity and granted storage
     * permission, otherwise it does nothing.
     */
    public static void restoreDb(final Context context, final Activity activity, final OnCallback callback) {
        if (Utils.isNull(context) || Utils.isNull(activity)) {
            return;
        }

        if (!PermissionsHelper.checkStoragePermissions(activity)) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setIcon(R.drawable.ic_cloud_download);
        dialogBuilder.setTitle(R.string.restore_select_title);
        dialogBuilder.setNeutralButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(R.string.browse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Browsing happens outside this dialog, so the dialog is dismissed first and
                // nothing here waits for the chosen file.
                AttachmentsHelper.browseAllFiles(activity, 102, true);
            }
        });

        final List<String> backupFileNames = BackupUtils.getBackupFileNames("Travel tracker", context);
        // The list is sorted in place, so the order shown matches the list that is indexed later
        // by which.
        ListUtils.sortStringList(backupFileNames, false);
        // A null list shows no items. The -1 leaves nothing preselected, so the first tap on an
        // item starts a restore.
        dialogBuilder.setSingleChoiceItems(Utils.isNull(backupFileNames) ? new String[0] : backupFileNames.toArray(new String[0]), -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.isNull(backupFileNames)) {
                            return;
                        }
                        // The tapped index picks the name from the same sorted list. The dialog
                        // stays open until the restore completes, so a cancelled confirmation
                        // leaves it open for another choice.
                        restoreDbByFileName(backupFileNames.get(which), context, new OnCallback() {
                            @Override
                            public void OnCancel() {

                            }

                            @Override
                            public void OnCompleted() {
                                dialog.dismiss();
                                callback.OnCompleted();
                            }
                        });
                    }
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();

        UIUtils.setDialogBackground(alert, R.color.dialog_background);
    }

    /**
     * Resolves a backup name to files in the backup directory and hands them to the File form of
     * restoreDbStage2. A missing companion zip becomes null, so only the database is restored. A
     * missing backup file returns without any callback.
     */
    public static void restoreDbByFileName(String fileName, final Context context, final OnCallback callback) {

        String fileNameNoExt = FileUtils.getFileNameWithoutExtension(fileName);
        String extFileName = getAttachmentsFileName(fileNameNoExt);
        File dir = BackupUtils.getBackupDirectory("Travel tracker", context);
        File attachmentsBackupFile = new File(dir, extFileName);
        if (!attachmentsBackupFile.exists()) {
            attachmentsBackupFile = null;
        }

        File dirLFile = BackupUtils.getBackupDirectory("Travel tracker", context);
        if (Utils.isNull(dirLFile)) {
            return;
        }

        File backupFile = new File(dirLFile, fileName);
        if (!backupFile.exists()) {
            return;
        }

        // The wrapper forwards both outcomes and accepts a null callback.
        restoreDbStage2(backupFile, attachmentsBackupFile, context, new OnCallback() {
            @Override
            public void OnCancel() {
                if (!Utils.isNull(callback)) {
                    callback.OnCancel();
                }
            }

            @Override
            public void OnCompleted() {
                if (!Utils.isNull(callback)) {
                    callback.OnCompleted();
                }
            }
        });
    }

    /**
     * Reads a document-picker result. A single URI is taken as the database backup alone. A clip
     * of exactly two items is taken as backup plus attachments. Any other shape returns without
     * any callback.
     */
    public static void restoreDbStage2(Intent data, final Context context, final OnCallback callback) {
        if (Utils.isNull(data) || Utils.isNull(context)) {
            return;
        }

        DocumentFile backupDocumentFile = null;
        DocumentFile attachmentsBackupDocumentFile = null;

        if (!Utils.isNull(data.getData())) {
            backupDocumentFile = DocumentFile.fromSingleUri(context, data.getData());
        } else if (!Utils.isNull(data.getClipData())) {
            if (data.getClipData().getItemCount() == 2) {
                backupDocumentFile = DocumentFile.fromSingleUri(context, data.getClipData().getItemAt(0).getUri());
                attachmentsBackupDocumentFile = DocumentFile.fromSingleUri(context, data.getClipData().getItemAt(1).getUri());
                if (Utils.isNull(backupDocumentFile) || Utils.isNull(attachmentsBackupDocumentFile)) {
                    return;
                }

                String extBackup = FileUtils.getFileExtension(backupDocumentFile.getName());
                String extAttachment = FileUtils.getFileExtension(attachmentsBackupDocumentFile.getName());
                // The two items are swapped only when the first is not .bak, the second is not
                // .zip, and either the second is .bak or the first is .zip. Example: first
                // x_attachments.zip and second x.bak give extBackup zip and extAttachment bak,
                // both tests pass, and the swap puts x.bak first.
                if (!"bak".equals(extBackup) && !"zip".equals(extAttachment)) {
                    if ("bak".equals(extAttachment) || "zip".equals(extBackup)) {
                        // swap
                        DocumentFile tmp = backupDocumentFile;
                        backupDocumentFile = attachmentsBackupDocumentFile;
                        attachmentsBackupDocumentFile = tmp;
                    }
                }
            } else {
                return;
            }
        } else {
            return;
        }

        if (Utils.isNull(backupDocumentFile)) {
            return;
        }

        restoreDbStage2(backupDocumentFile, attachmentsBackupDocumentFile, context, callback);
    }

    /**
     * Shared confirmation and restore step. It needs a non-null backup with a non-blank name and a
     * non-null context. The message names the backup and, on a new line, the attachments archive
     * when one is given.
     */
    public static void restoreDbStage2(DocumentFile backupDocumentFile, DocumentFile attachmentsBackupDocumentFile, final Context context, final OnCallback callback) {
        if (Utils.isNull(backupDocumentFile)) {
            return;
        }

        if (Utils.isNull(context)) {
            return;
        }

        if (StringUtils.isNullOrBlank(backupDocumentFile.getName())) {
            return;
        }

        try {
            String extZipFileName = StringUtils.EMPTY_STRING;
            if (!Utils.isNull(attachmentsBackupDocumentFile) && !StringUtils.isNullOrBlank(attachmentsBackupDocumentFile.getName())) {
                extZipFileName = "\n" + attachmentsBackupDocumentFile.getName();
            }

            MessageUtils.showMessageBox(context.getString(R.string.menu_restore_db), context.getString(R.string.restore_confirm_message, backupDocumentFile.getName() + extZipFileName),
                    context.getString(R.string.restore_confirm_ok), context.getString(android.R.string.cancel),
                    R.mipmap.ic_exclamation,
                    context, new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String text) {
                            // Order matters here: the database is closed, replaced from the
                            // backup, and then the attachments are unzipped into the attachment
                            // directory. Only after that are the callback and the widgets
                            // notified, so they run after the restore.
                            DbSchemaHelper.get(context).closeOperationDatabase();

                            BackupUtils.restoreDb(backupDocumentFile, context);

                            File attachmentDirectory = FileUtils.getAttachmentDirectory(context);
                            ZipUtils.unzip(attachmentsBackupDocumentFile, attachmentDirectory, context);

                            if (!Utils.isNull(callback)) {
                                callback.OnCompleted();
                            }
                            WidgetHelper.forceUpdateAllWidgets(context);
                        }

                        @Override
                        public void onCancelPressed() {
                            // Cancellation is reported so that callers can tell a dismissed
                            // confirmation from a completed restore.
                            if (!Utils.isNull(callback)) {
                                callback.OnCancel();
                            }
                        }
                    });
        } catch (Exception ex) {
            // Failures while building the message or showing the dialog are logged and reported
            // with a restore-failed toast.
            Log.e(TAG, "restoreDbStage2: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }

    /**
     * Adapter for local files: wraps both files with DocumentFile.fromFile and leaves a null
     * attachments file null. The null-context check happens in the DocumentFile form.
     */
    public static void restoreDbStage2(File backupFile, File attachmentsBackupFile, final Context context, final OnCallback callback) {
        if (Utils.isNull(backupFile)) {
            return;
        }

        if (StringUtils.isNullOrBlank(backupFile.getName())) {
            return;
        }

        DocumentFile attachmentsBackupDocumentFile = null;
        if (!Utils.isNull(attachmentsBackupFile)) {
            attachmentsBackupDocumentFile = DocumentFile.fromFile(attachmentsBackupFile);
        }

        restoreDbStage2(DocumentFile.fromFile(backupFile), attachmentsBackupDocumentFile, context, callback);
    }

    /**
     * Older File-based restore. It unzips the attachments only if that file exists, and cancelling
     * does not notify the callback, unlike the DocumentFile path.
     */
    @Deprecated
    public static void restoreDbStage2Legacy(File backupFile, File attachmentsBackupFile, final Context context, final OnCallback callback) {
        if (Utils.isNull(backupFile)) {
            return;
        }

        if (Utils.isNull(context)) {
            return;
        }

        if (StringUtils.isNullOrBlank(backupFile.getName())) {
            return;
        }

        try {
            MessageUtils.showMessageBox(context.getString(R.string.menu_restore_db), context.getString(R.string.restore_confirm_message, backupFile.getName()),
                    context.getString(R.string.restore_confirm_ok), context.getString(android.R.string.cancel),
                    R.mipmap.ic_exclamation,
                    context, new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String text) {
                            DbSchemaHelper.get(context).closeOperationDatabase();

                            BackupUtils.restoreDb(backupFile, context);

                            if (!Utils.isNull(attachmentsBackupFile)) {
                                if (attachmentsBackupFile.exists()) {
                                    File attachmentsDir = FileUtils.getAttachmentDirectory(context);
                                    ZipUtils.unzip(attachmentsBackupFile, attachmentsDir);
                                }
                            }

                            if (!Utils.isNull(callback)) {
                                callback.OnCompleted();
                            }

                            WidgetHelper.forceUpdateAllWidgets(context);
                        }

                        @Override
                        public void onCancelPressed() {
                        }
                    });
        } catch (Exception ex) {
            Log.e(TAG, "restoreDbStage2: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            ToastUtils.showToastLong(R.string.restore_failed, context);
        }
    }
}
