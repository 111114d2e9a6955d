/*
 * Runs the user-facing backup, clear-backups and restore flows for the app database, and leaves
 * the file work to BackupUtils under the fixed folder name "Travel tracker". A backup closes the
 * operation database, asks BackupUtils to write a file, and hands that file to a send intent. A
 * restore takes two steps. restoreDb shows a dialog with the stored backup names and a Browse
 * button. Picking a name calls restoreDbStage2, which asks for confirmation, closes the database,
 * restores, notifies the caller and refreshes widgets.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.List;

import valnovex.phototracker.GenericFileProvider;
import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.utils.BackupUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.widget.WidgetHelper;

public class BackupUtilsTrackHelper {

    /**
     * Called after a confirmed restore has been run, so the caller can reload its data.
     */
    public interface OnCallback {
        void OnCompleted();
    }

    public static void backupDb(Context context, Activity activity) {
        if( Utils.isNull(context) || Utils.isNull(activity) )
            return;
        // Without storage permission the backup is skipped silently.
        if( !PermissionsHelper.checkStoragePermissions(activity)  )
            return;

        // The operation database is closed before BackupUtils.backupDb copies it, so the copy is
        // not taken from a database still open for use.
        DbSchemaHelper.get(context).closeOperationDatabase();
        // The returned name is the new backup file; a null or blank name means nothing was
        // written, and the method ends without sharing.
        String backupFileName = BackupUtils.backupDb("Travel tracker", context);
        if (!StringUtils.isNullOrBlank(backupFileName)) {
            // The file is looked up by that name in the backup directory; if it is not there,
            // nothing is shared.
            File file = new File(BackupUtils.getBackupDirectory("Travel tracker", context), backupFileName);
            if (file.exists()) {
                // The file is offered to the receiving app as a URI from GenericFileProvider, not
                // as a raw path.
                Uri uri = GenericFileProvider.getUriForFile(context, file);
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.backup_send_title));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("*/*");
                activity.startActivity(intent);
            }
        }
    }

    public static void clearBackupFiles( Context context ) {
        if( Utils.isNull(context) )
            return;
        // Nothing is deleted until the user confirms; the cancel handler does nothing.
        MessageUtils.showMessageBox(R.string.clear_backup_files_dialog_title, R.string.clear_backup_files_dialog_message,
                R.string.clear_backup_files_dialog_ok, android.R.string.cancel,
                R.mipmap.ic_clear_backups, context,
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(String inputText) {
                        // Empties the whole backup directory, then shows a long toast saying the
                        // clear is done.
                        FileUtils.clearDirectory(BackupUtils.getBackupDirectory("Travel tracker", context));
                        Toast.makeText(context, context.getString(R.string.clear_backup_files_completed), Toast.LENGTH_LONG).show();
                    }
                });
    }

    public static void restoreDb(Context context, Activity activity, OnCallback callback) {
        if( Utils.isNull(context) || Utils.isNull(activity) )
            return;
        if( !PermissionsHelper.checkStoragePermissions(activity)  )
            return;

        // The dialog offers three exits: cancel, browse for a file elsewhere, or tap one of the
        // stored backups.
        AlertDialog.Builder backupSelectDialog = new AlertDialog.Builder(context);
        backupSelectDialog.setIcon(R.mipmap.ic_cloud_download);
        backupSelectDialog.setTitle(R.string.restore_select_title);

        backupSelectDialog.setNeutralButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        // Browse closes this dialog and opens the picker for any file type with multiple
        // selection. Its result goes to the activity's onActivityResult under
        // REQUEST_BROWSE_BACKUP, not to callback.
        backupSelectDialog.setPositiveButton(R.string.browse, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AttachmentsHelper.browseAllFiles(activity, AttachmentsHelper.REQUEST_BROWSE_BACKUP, true);
            }
        });

        List<String> backupFileNames = BackupUtils.getBackupFileNames("Travel tracker", context);
        // The list is sorted in place before it is turned into the shown array. This keeps the
        // tapped index `which` pointing at the same name when the click handler calls
        // backupFileNames.get.
        ListUtils.sortStringList(backupFileNames, false);
        // A null list gives an empty dialog list, so no item can be tapped and backupFileNames.get
        // is never reached.
        CharSequence[] backupFileList = Utils.isNull(backupFileNames) ? new String[0] : backupFileNames.toArray(new String[0]);
        // Checked index -1 means nothing is preselected. A tap goes straight to the confirmation
        // step with the tapped name.
        backupSelectDialog.setSingleChoiceItems(backupFileList, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restoreDbStage2(backupFileNames.get(which), context, new OnCallback() {
                            @Override
                            public void OnCompleted() {
                                if( !Utils.isNull(callback) )
                                    callback.OnCompleted();
                                // The selection dialog is closed only after a confirmed restore;
                                // cancelling the confirmation leaves this list open so the user
                                // can pick another file.
                                dialog.dismiss();
                            }
                        });
                    }
                });
        AlertDialog alert = backupSelectDialog.create();
        alert.show();
    }

    /**
     * Only pressing OK on the confirmation, which shows backupFileName, runs the restore; cancel
     * does nothing and callback is not called.
     */
    public static void restoreDbStage2(String backupFileName, Context context, OnCallback callback) {
        MessageUtils.showMessageBox(context.getString(R.string.menu_restore_db),
                context.getString(R.string.restore_confirm_message, backupFileName),
                context.getString(R.string.restore_confirm_ok), context.getString(android.R.string.cancel),
                R.mipmap.ic_exclamation, context,
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(String inputText) {
                        // The operation database is closed before BackupUtils.restoreDb runs on
                        // the chosen file.
                        DbSchemaHelper.get(context).closeOperationDatabase();
                        BackupUtils.restoreDb("Travel tracker", backupFileName, context);
                        // The caller is notified first, then all widgets are forced to update so
                        // they show the restored data.
                        if( !Utils.isNull(callback) )
                            callback.OnCompleted();
                        WidgetHelper.forceUpdateAllWidgets(context);
                    }
                });
    }

}
