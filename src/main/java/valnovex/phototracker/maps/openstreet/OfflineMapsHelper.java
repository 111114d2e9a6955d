/*
 * Manages offline OpenStreetMap archives kept as zip files in the app's private osmdroid folder.
 * It copies files picked by the user into that folder and lists the zip archives found there, each
 * wrapped with the map names reported for it by ZipUtils. It builds list rows and a single-choice
 * dialog from those archives. Its shared state is the current offline map name held in Settings:
 * selecting a map row sets that name, and first unpacks the archive with OfflineMapAsyncUnZip when
 * the map's folder under map_cache does not exist. OnUpdateCallback tells the caller to rebuild
 * its views after any change.
 */
package valnovex.phototracker.maps.openstreet;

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
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.GenericFileProvider;
import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.utils.VibroUtils;
import valnovex.phototracker.utils.WrapContentTextView;
import valnovex.phototracker.utils.ZipUtils;

public class OfflineMapsHelper {

    private final static String TAG = "OfflineMapsHelper";

    /**
     * Pairs one archive file with the map names found in it; the getters return the stored file
     * and list as they were passed in.
     */
    public static class OfflineMapItem {
        private List<String> mMapNames;
        private File mFile;

        public OfflineMapItem(File file, List<String> mapNames) {
            mMapNames = mapNames;
            mFile = file;
        }

        public List<String> getMapNames() {
            return mMapNames;
        }

        public File getFile() {
            return mFile;
        }

        /**
         * Adds up the name counts of all items, for example items holding one name and two names
         * give 3; an empty input returns 0 before the loop runs.
         */
        static public int getTotalMapsCount(List<OfflineMapItem> mapItems) {
            if(ListUtils.isEmpty(mapItems)) {
                return 0;
            }
            int result = 0;
            for(OfflineMapItem mapItem : mapItems) {
                result += ListUtils.size(mapItem.getMapNames());
            }
            return result;
        }

    }

    /**
     * Copies the files from a picker result into the osmdroid folder. A single data URI takes
     * precedence over clip data, and the method returns when neither is present. It never creates
     * the osmdroid folder, so nothing is copied unless that folder already exists. Each file is
     * checked on its own: a rejected name raises a toast and is skipped, and the remaining files
     * are still copied. The activity is recreated once after the loop, even when every name was
     * rejected.
     */
    public static void loadOfflineMaps(final Context context, final Intent data, final Activity activity) {
        if(Utils.isNull(data)) return;
        if(Utils.isNull(context)) return;
        final List<Uri> files = new ArrayList<>();
        if(!Utils.isNull(data.getData())) {
            files.add(data.getData());
        } else if(!Utils.isNull(data.getClipData())) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                Uri uri = data.getClipData().getItemAt(i).getUri();
                files.add(uri);
            }
        } else
            return;
        if(ListUtils.isEmpty(files)) {
            return;
        }

        File osmDroidDir = OfflineMapsHelper.getFullOsmdroidDirectory(context);
        if(Utils.isNull(osmDroidDir) || !osmDroidDir.exists())
            return;

        for(Uri uri : files) {
            String fileName = FileUtils.OtherFileUtils.getFileName(context, uri);
            // A name must pass isISOString and must also resolve inside the osmdroid folder. For
            // example, "../a.zip" canonicalizes to the files folder itself, which does not start
            // with the osmdroid prefix, so that file is rejected rather than written outside the
            // folder.
            if(!StringUtils.isISOString(fileName)
                    || !isInsideDirectory(osmDroidDir, new File(osmDroidDir, fileName))) {
                String message = context.getString(R.string.map_invalid_file_name, fileName);
                Log.e(TAG, message);
                ToastUtils.showToastLong(message, context);
                continue;
            }
            FileUtils.OtherFileUtils.saveFileFromUri(context, uri, osmDroidDir.getAbsolutePath() + "/" + fileName );
        }

        if(!Utils.isNull(activity)) {
            activity.recreate();
        }

    }

    /**
     * The separator is appended to the base before the prefix test, so a sibling such as
     * "osmdroid2/x" does not match "osmdroid/". The folder itself also fails the test, because its
     * canonical path has no trailing separator. An IOException while canonicalizing is treated as
     * outside the folder.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the path of files/osmdroid without checking whether that folder exists. It returns
     * null only when the context or the files folder is missing. On Android, File's path
     * normalization collapses the doubled slash.
     */
    private static File getFullOsmdroidDirectory(Context context) {
        if(Utils.isNull(context)) return null;
        File result = null;
        File filesDir = context.getFilesDir();
        if(!Utils.isNull(filesDir) && filesDir.exists()) {
            result = new File(filesDir.getPath() + "//osmdroid");
        }
        return result;
    }

    /**
     * Returns the map_cache path under osmdroid, where unpacked maps live, one folder per map
     * name. The folder is not checked for existence, and the result is null only when the osmdroid
     * path is null.
     */
    public static File getMapCacheOsmdroidDirectory(Context context) {
        File fullOsmdroidDirectory = getFullOsmdroidDirectory(context);
        if(Utils.isNull(fullOsmdroidDirectory)) return null;
        return new File(fullOsmdroidDirectory.getPath() + "//map_cache");
    }

    /**
     * Scans only the top level of the osmdroid folder and keeps each non-directory file whose
     * extension is reported as "zip". Its map names are the result of
     * ZipUtils.unzipParentDirectory wrapped into a list by ListUtils. An archive whose list comes
     * out empty is left out. The method returns null when the folder is missing, when listFiles
     * fails, or on any exception. It returns an empty list when no archive qualifies.
     */
    public static List<OfflineMapItem> getOfflineMapItems(Context context) {
        try {
            File osmDroidDir = OfflineMapsHelper.getFullOsmdroidDirectory(context);
            if(Utils.isNull(osmDroidDir) || !osmDroidDir.exists()) {
                Log.e(TAG, "getOfflineMapItems: Can't find files/osmdroid directory");
                return null;
            }
            File[] files = osmDroidDir.listFiles();
            if(Utils.isNull(files)) return null;
            List<OfflineMapItem> offlineMaps = new ArrayList<>();
            for(File file : files) {
                if(!file.isDirectory() && FileUtils.getFileExtension(file.getName()).equals("zip")) {
                    List<String> mapDirectories = ListUtils.createSingeObjectArrayList(ZipUtils.unzipParentDirectory(file));
                    if(!ListUtils.isEmpty(mapDirectories)) {
                        OfflineMapItem offlineMapItem = new OfflineMapItem(file, mapDirectories);
                        offlineMaps.add(offlineMapItem);
                    }
                }
            }
            return offlineMaps;
        } catch (Exception e) {
            Log.e(TAG, "getOfflineMapItems: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }

    /**
     * Flattens the names of all archives in listing order. Unlike getOfflineMapItems, it never
     * returns null: a failed lookup gives an empty list.
     */
    public static List<String> getOfflineMapNames(Context context) {
        List<String> result = new ArrayList<>();
        List<OfflineMapItem> offlineMapItems = getOfflineMapItems(context);
        if(Utils.isNull(offlineMapItems)) return result;
        for(OfflineMapItem item : offlineMapItems) {
            result.addAll(item.getMapNames());
        }
        return result;
    }

    /**
     * Deletes the archive only after the user confirms in a message box. Any unpacked map_cache
     * data stays in place. The callback is invoked with true after the delete call. Exceptions
     * thrown while building the dialog are logged and swallowed.
     */
    private static void removeOfflineMapFile(File offlineFile, Context context, final OnUpdateCallback callback) {
        try {
            if(Utils.isNull(offlineFile)) return;
            MessageUtils.showMessageBox(context.getString(R.string.menu_action_delete),
                    context.getString(R.string.remove_offline_map_confirm_message, offlineFile.getName()),
                    context.getString(R.string.remove_confirm_ok),
                    context.getString(android.R.string.cancel),
                    R.mipmap.ic_trash_gray,
                    context, new MessageUtils.onDialogFinished() {

                        @Override
                        public void onCancelPressed() {
                        }

                        @Override
                        public void onOKPressed(String comment) {
                            offlineFile.delete();

                            if(!Utils.isNull(callback)) {
                                callback.onUpdateUI(true);
                            }
                        }

                    });

        } catch (Exception e) {
            Log.e(TAG, "removeOfflineMapFile: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Sends the archive through a FileProvider URI, using a one-element ACTION_SEND_MULTIPLE
     * stream list. The new-task flag lets a non-activity context start the chooser. Nothing
     * happens if the file no longer exists.
     */
    private static void shareOfflineMapFile(File offlineFile, String title, Context context) {
        if(Utils.isNull(offlineFile)) return;
        if(offlineFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ArrayList<Uri> fileUris = new ArrayList<>();
            fileUris.add(GenericFileProvider.getUriForFile(context, offlineFile));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            intent.setType("*/*");
            context.startActivity(intent);
        }
    }

    /**
     * Removes the unpacked folder map_cache/<mapName> and then notifies the callback. The callback
     * fires once for each call, so clearing an archive with two names refreshes the UI twice.
     */
    private static void clearOfflineMapData(String mapName, final OnUpdateCallback callback, Context context) {
        File mapCacheOsmdroidDirectory = OfflineMapsHelper.getMapCacheOsmdroidDirectory(context);
        if (Utils.isNull(mapCacheOsmdroidDirectory)){
            return;
        }
        File mapDirectory = new File(mapCacheOsmdroidDirectory.getPath() + "//" + mapName);
        FileUtils.deleteDirectory(mapDirectory, context);
        if(!Utils.isNull(callback)) {
            callback.onUpdateUI(true);
        }
    }

    /**
     * Builds one archive row that holds one child row per map name. It returns null early when the
     * argument check fails. The archive's size and date are read synchronously on the calling
     * thread, while each unpacked map's folder statistics are computed on a background thread.
     */
    public static View inflateOfflineMapItemView(OfflineMapItem offlineMapItem, LayoutInflater inflater, Activity context, OnUpdateCallback callback) {
        if(Utils.isNullVarArgs(offlineMapItem, inflater, context, callback)) return null;
        View rowView = inflater.inflate(R.layout.offline_map_file_item, null);
        WrapContentTextView filenameTextView = rowView.findViewById(R.id.file_text_view);
        filenameTextView.setText(offlineMapItem.getFile().getName());

        ViewGroup mapNamesFrame = rowView.findViewById(R.id.map_names_frame_view);
        if(!ListUtils.isEmpty(offlineMapItem.getMapNames())) {
            for(final String mapName : offlineMapItem.getMapNames()) {
                // Blank names get no child row at all.
                if(StringUtils.isNullOrBlank(mapName)) continue;
                View mapNameRowView = inflater.inflate(R.layout.offline_map_item, null);
                mapNameRowView.setTag(offlineMapItem);
                final WrapContentTextView mapTextView = mapNameRowView.findViewById(R.id.map_text_view);
                final TextView errorMapTextView = mapNameRowView.findViewById(R.id.error_map_text_view);
                final ViewGroup defaultMapFrameView = mapNameRowView.findViewById(R.id.default_map_frame_view);
                final ImageView defaultMapCheckedImageView = mapNameRowView.findViewById(R.id.default_map_checked_image_view);
                final ImageView defaultMapEmptyCheckedImageView = mapNameRowView.findViewById(R.id.default_map_empty_checked_image_view);
                final ViewGroup map_data_frame = mapNameRowView.findViewById(R.id.map_data_frame);
                final TextView date_map_text_view = mapNameRowView.findViewById(R.id.date_map_text_view);
                final TextView size_map_text_view = mapNameRowView.findViewById(R.id.size_map_text_view);
                final ViewGroup map_data_progress_frame = mapNameRowView.findViewById(R.id.map_data_progress_frame);
                mapTextView.setText(mapName);
                mapTextView.setTag(mapName);

                // The statistics frame and the progress frame both start hidden. The progress
                // frame appears only when the map has already been unpacked, and it is swapped for
                // the data frame once the background results are posted back through
                // runOnUiThread.
                UIUtils.setVisibility(map_data_frame, false);
                UIUtils.setVisibility(map_data_progress_frame, false);
                File mapCacheOsmdroidDirectory = OfflineMapsHelper.getMapCacheOsmdroidDirectory(context);
                if(!Utils.isNull(mapCacheOsmdroidDirectory)) {
                    final File mapDirectory = new File(mapCacheOsmdroidDirectory.getPath() + "/" + mapName);
                    if(mapDirectory.exists()) {
                        UIUtils.setVisibility(map_data_progress_frame, true);
                        // Each unpacked map row starts its own thread. The thread is not cancelled
                        // if the row is discarded, so its results are still posted to these views.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                final Date mapDate = FileUtils.getFileDateModified(mapDirectory);
                                // The folder size comes back in kilobytes and is turned into bytes
                                // for the formatter, so 300 KB becomes 307200.
                                final long mapSize = FileUtils.getDirectorySizeFastKb(mapDirectory) * 1024L;
                                context.runOnUiThread(new Runnable() {
                                    public void run() {
                                        date_map_text_view.setText(DateUtils.getShortDateFormattedLocale(mapDate, context));
                                        size_map_text_view.setText(FileUtils.getFileSizeFormatted(mapSize));
                                        UIUtils.setVisibility(map_data_progress_frame, false);
                                        UIUtils.setVisibility(map_data_frame, true);
                                    }
                                });
                            }
                        });
                        t.start();
                    }
                }

                // Only Latin map names can be selected. Any other name shows the error label and
                // dims the default-map frame to half opacity.
                boolean bCorrectMapName = StringUtils.isLatinString(mapName);
                UIUtils.setVisibility(errorMapTextView, !bCorrectMapName);
                defaultMapFrameView.setAlpha(bCorrectMapName ? 1F : 0.5F);
                mapNameRowView.setClickable(bCorrectMapName);
                mapNameRowView.setFocusable(bCorrectMapName);
                // Because setOnClickListener makes the view clickable again, the listener itself
                // rechecks bCorrectMapName and vibrates instead of selecting the map.
                mapNameRowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!bCorrectMapName) {
                            VibroUtils.vibroShort(context);
                            return;
                        }
                        // Clicking the current map clears the setting, so the row acts as a
                        // toggle. Clicking another map selects it at once if its unpacked folder
                        // exists. Otherwise the archive is unpacked first, and the completion
                        // callback then stores the name whatever ok value it receives.
                        if(mapName.equals(Settings.get(context).getOpenStreetOfflineCurrentMap())) {
                            Settings.get(context).setOpenStreetOfflineCurrentMap(StringUtils.EMPTY_STRING);
                            if(!Utils.isNull(callback)) {
                                callback.onUpdateUI(true);
                            }
                        } else {
                            File mapCacheOsmdroidDirectory = OfflineMapsHelper.getMapCacheOsmdroidDirectory(context);
                            if(Utils.isNull(mapCacheOsmdroidDirectory)) {
                                return;
                            }
                            File mapDirectory = new File(mapCacheOsmdroidDirectory.getPath() + "/" + mapName);
                            if(!mapDirectory.exists()) {
                                OfflineMapAsyncUnZip offlineMapAsyncUnZip = new OfflineMapAsyncUnZip(offlineMapItem, context, new OnUpdateCallback() {
                                    @Override
                                    public void onUpdateUI(boolean ok) {
                                        Settings.get(context).setOpenStreetOfflineCurrentMap(mapName);
                                        if(!Utils.isNull(callback)) {
                                            callback.onUpdateUI(true);
                                        }
                                    }
                                });
                                offlineMapAsyncUnZip.executeAsync();
                            } else {
                                Settings.get(context).setOpenStreetOfflineCurrentMap(mapName);
                                if(!Utils.isNull(callback)) {
                                    callback.onUpdateUI(true);
                                }
                            }
                        }
                    }
                });

                // The check icons reflect Settings at the time the row is built. They change only
                // when the caller rebuilds the rows from its callback.
                boolean bMapIsCurrent = mapName.equals(Settings.get(context).getOpenStreetOfflineCurrentMap());
                UIUtils.setVisibility(defaultMapCheckedImageView, bMapIsCurrent);
                UIUtils.setVisibility(defaultMapEmptyCheckedImageView, !bMapIsCurrent);

                mapNamesFrame.addView(mapNameRowView);
            }
        }

        TextView attachmentSizeTextView = rowView.findViewById(R.id.size_text_view);
        TextView dateTextView = rowView.findViewById(R.id.date_text_view);
        ImageButton menuButton = rowView.findViewById(R.id.menu_button);

        final long fileSize = FileUtils.getFileSize(offlineMapItem.getFile());
        attachmentSizeTextView.setText(FileUtils.getFileSizeFormatted(fileSize));
        dateTextView.setText(DateUtils.getShortDateFormattedLocale(FileUtils.getFileDateModified(offlineMapItem.getFile()), context));

        // The popup menu is rebuilt on every press. The clear-data item is shown only when at
        // least one of this archive's maps has an unpacked folder, and every other item is forced
        // visible.
        menuButton.setOnClickListener(view -> {
            MenuBuilder menuBuilder = null;
            if(Utils.isNull(context)) return;
            menuBuilder = new MenuBuilder(context);
            MenuInflater menuInflater = new MenuInflater(context);
            MenuCompat.setGroupDividerEnabled(menuBuilder, true);
            menuInflater.inflate(R.menu.menu_offline_map_file_item, menuBuilder);
            for(MenuItem menuItem : menuBuilder.getVisibleItems()) {
                if(menuItem.getItemId() == R.id.menu_clear_map_data_item) {
                    menuItem.setVisible(false);
                    for(String mapName : offlineMapItem.getMapNames()) {
                        File mapCacheOsmdroidDirectory = OfflineMapsHelper.getMapCacheOsmdroidDirectory(context);
                        if(Utils.isNull(mapCacheOsmdroidDirectory)) continue;
                        File mapDirectory = new File(mapCacheOsmdroidDirectory.getPath() + "/" + mapName);
                        if(mapDirectory.exists()) {
                            menuItem.setVisible(true);
                            break;
                        }
                    }
                } else {
                    menuItem.setVisible(true);
                }
            }
            MenuPopupHelper optionsMenu = new MenuPopupHelper(context, menuBuilder, menuButton);
            optionsMenu.setForceShowIcon(true);
            menuBuilder.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_clear_map_data_item:
                            // After confirmation, the unpacked data of every map in this archive
                            // is cleared.
                            MessageUtils.showMessageBox(R.string.menu_action_clear_map_data, R.string.clear_map_data_confirm_message, R.string.clear_button_ok, android.R.string.cancel, context, new MessageUtils.onDialogFinished() {
                                @Override
                                public void onCancelPressed() {
                                }

                                @Override
                                public void onOKPressed(String comment) {
                                    for(String mapName : offlineMapItem.getMapNames())
                                        clearOfflineMapData(mapName, callback, context);
                                }
                            });
                            break;
                        case R.id.menu_unpack_item:
                            // Unpacking from the menu passes the caller's callback straight
                            // through and does not change the current map.
                            OfflineMapAsyncUnZip offlineMapAsyncUnZip = new OfflineMapAsyncUnZip(offlineMapItem, context, callback);
                            offlineMapAsyncUnZip.executeAsync();
                            break;
                        case R.id.menu_share_item:
                            OfflineMapsHelper.shareOfflineMapFile(offlineMapItem.getFile(), context.getString(R.string.backup_send_title), context);
                            break;
                        // This menu entry removes the archive file itself, through a confirmation
                        // dialog.
                        case R.id.menu_delete_photo_item:
                            OfflineMapsHelper.removeOfflineMapFile(offlineMapItem.getFile(), context, callback);
                            break;
                    }
                    return false;
                }
                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }
            });
            optionsMenu.show();
        });

        return rowView;
    }

    /**
     * Every call made in this file passes true.
     */
    public interface OnUpdateCallback {
        void onUpdateUI(boolean ok);
    }

    /**
     * Delivers the map name the user picked in the selection dialog.
     */
    public interface OnCallback {
        void OnCompleted(String mapName);
    }

    /**
     * Returns without a dialog when the context or activity is missing. It shows the pro-version
     * dialog instead when the legal pro check fails, and shows nothing when storage permissions
     * are not granted. The OK button only dismisses the dialog, and "load more" dismisses it and
     * opens the zip browser.
     */
    public static void showOfflineMapSelectDialog(final Context context, final Activity activity, final OnCallback callback) {
        if(Utils.isNull(context)) return;
        if(Utils.isNull(activity)) return;
        if(!ProtectUtils.isProLegalVersion(context)) {
            GetProVersionHelper.showDialog(context);
            return;
        }

        if(!PermissionsHelper.checkStoragePermissions(activity)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_openstreet_mapnik_black);
        builder.setTitle(R.string.current_offline_map_title);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.load_more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AttachmentsHelper.browseZIPFiles(activity, 80, true);
            }
        });

        final List<String> mapList = OfflineMapsHelper.getOfflineMapNames(context);
        // The items array is built from mapList in the same order, so the clicked index maps
        // straight back to a name. The current map from Settings is looked up to preselect its
        // entry.
        CharSequence items[] = Utils.isNull(mapList) ? new String[]{} : (CharSequence[]) mapList.toArray(new String[0]);
        int index = ListUtils.getIndex(mapList, Settings.get(context).getOpenStreetOfflineCurrentMap());
        builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking a name only hands it to the caller's callback. It neither dismisses the
                // dialog nor writes Settings, and blank names are ignored.
                if(Utils.isNull(mapList)) return;
                String mapName = mapList.get(which);
                if(StringUtils.isNullOrBlank(mapName)) return;
                callback.OnCompleted(mapName);
            }
        });
        builder.create().show();
    }

}
