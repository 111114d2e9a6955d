/*
 * Lists backup files as item views and offers a popup menu to create a backup or to restore one
 * from a picked file. Each refresh goes through updateUI. First reloadData reads the file list
 * into mBackupFiles. Then updateAttachmentsUI shows the spinner, builds one view per file through
 * BackupUtilsHelper, and swaps them into content_frame on the main thread while updating the
 * count. Refreshes happen on resume, after an item view reports an update, and after a restore
 * completes. A restore takes two steps: the restore menu item opens a file picker with
 * REQUEST_CODE_DB_BROWSE_FOR_IMPORT, and onActivityResult passes the picked result to the second
 * restore stage.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.utils.BackupUtils;
import valnovex.phototracker.utils.BackupUtilsHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.widget.WidgetHelper;

public class BackupManagerFragment extends BaseFragment  {

    private static final String TAG = "BackupManagerFragment";

    // request code of the file picker used to choose a backup to restore
    private static final int REQUEST_CODE_DB_BROWSE_FOR_IMPORT = 102;

    final BaseFragment mThisForCallback = this;

    private Toolbar top_toolbar;
    private ViewGroup content_frame;
    private ProgressBar loading_progress;
    private TextView count_text_view;
    private ImageView menu_button;
    /**
     * Backup files found by the last reloadData call. reloadViewsData reads this list and treats
     * null or empty as nothing to show.
     */
    private List<File> mBackupFiles;

    public BackupManagerFragment() {
    }

    public static BackupManagerFragment newInstance() {
        Bundle args = new Bundle();
        BackupManagerFragment fragment = new BackupManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the whole list on each call, using the fixed name string and the current context.
     * It must run before updateAttachmentsUI, whose view building reads mBackupFiles.
     */
    private void reloadData() {
        mBackupFiles = BackupUtils.getBackupFiles("Travel tracker", getContext());
    }

    /**
     * Builds one item view per backup file, in list order. It returns null, not an empty list,
     * when the context is gone, the fragment is not added, the list is empty, or any exception is
     * thrown while inflating; the caller then adds no views. Each item's callback refreshes the
     * whole screen and, when it reports success, calls setActivityResultOK.
     */
    private List<View> reloadViewsData(Activity activity, Context context) {
        try {
            if (Utils.isNull(context)) {
                return null;
            }
            // getLayoutInflater below depends on the fragment being attached, so a detached
            // fragment stops here.
            if (!isAdded()) {
                return null;
            }
            List<View> result = new ArrayList<>();
            if (ListUtils.isEmpty(mBackupFiles)) {
                return null;
            }
            for (File file: mBackupFiles){
                View itemView = BackupUtilsHelper.inflateBackupItemView(
                        file,
                        getLayoutInflater(),
                        activity,
                        new BackupUtilsHelper.OnUpdateCallback() {
                            @Override
                            public void onUpdateUI(boolean isSuccess) {
                                updateUI();
                                if(isSuccess)setActivityResultOK();
                            }
                        });
                result.add(itemView);
            }
            return result;
        } catch (Exception ex) {
            Log.e(TAG, "reloadViewsData: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled or failed pick ends here before the request code is checked, so the default
        // branch never sees non-OK results either.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_DB_BROWSE_FOR_IMPORT:
                // The picker's result Intent goes to the second restore stage. On completion the
                // list is rebuilt and all widgets are forced to refresh, since restored data may
                // differ. Cancel needs no UI change.
                BackupUtilsHelper.restoreDbStage2(data, getContext(), new BackupUtilsHelper.OnCallback() {
                    @Override
                    public void OnCompleted() {
                        updateUI();
                        WidgetHelper.forceUpdateAllWidgets(getContext());
                    }

                    @Override
                    public void OnCancel() {

                    }
                });
            break;
            default:
                // Request codes this fragment does not own are passed to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_backup_manager, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        top_toolbar = v.findViewById(R.id.top_toolbar);
        content_frame = v.findViewById(R.id.content_frame);

        loading_progress = v.findViewById(R.id.loading_progress);
        // Raised so the spinner draws above its sibling views once list items are present.
        UIUtils.bringToFront(loading_progress);

        menu_button = v.findViewById(R.id.menu_button);
        // The popup menu is built fresh on each tap from R.menu.menu_backup_manager and shown
        // anchored to menu_button through MenuPopupHelper.
        UIUtils.setOnClickListener(menu_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isNull(getContext()))return;
                //creating a popup menu
                final MenuBuilder menuBuilder = new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                inflater.inflate(R.menu.menu_backup_manager, menuBuilder);
                for (final MenuItem menuItem: menuBuilder.getVisibleItems()) {
                    menuItem.getItemId();
                    boolean isVisible = true;
                    menuItem.setVisible(isVisible);
                }
                final MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, menu_button);
                // Icons are forced on because popup menus hide item icons by default.
                optionsMenu.setForceShowIcon(true);
                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
                        int itemId = item.getItemId();
                        // Creating a backup first asks for confirmation, titled with the
                        // backup_send_title string.
                        if (itemId == R.id.menu_create_backup_item) {
                            if (!Utils.isNull(getContext())) {
                                BackupUtilsHelper.backupDbConfirm(getContext().getString(R.string.backup_send_title), getContext());
                            }
                        } else if (itemId == R.id.menu_restore_backup_item) {
                            // Restore needs an activity to launch the file picker. The picked file
                            // comes back to onActivityResult under the same request code, 102.
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    AttachmentsHelper.browseAllFiles(activity, REQUEST_CODE_DB_BROWSE_FOR_IMPORT, true);
                                }
                            });
                        }
                        return false;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });


                optionsMenu.show();
            }
        });


        count_text_view = v.findViewById(R.id.count_text_view);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the list current with files changed while the screen
        // was away, such as after returning from the file picker.
        updateUI();
    }

    protected void updateAttachmentsUI() {
        // content_frame is null until onCreateView has run, so a refresh before then does nothing.
        if (Utils.isNullVarArgs(getContext(), content_frame)) return;
        UIUtils.setVisibility(loading_progress, true);
        // The count is blanked while loading and set again once the views are placed.
        UIUtils.setText(count_text_view, StringUtils.EMPTY_STRING);
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                // Views are inflated here. The frame itself is changed only inside the queued
                // Runnable, which runs on the main thread through content_frame.post and
                // runOnUiThread.
                final List<View> attachmentsViews = reloadViewsData(activity, getContext());
                content_frame.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UIUtils.setVisibility(loading_progress, false);
                                    if (Utils.isNull(content_frame)) return;
                                    // Clearing first keeps repeated refreshes from stacking
                                    // duplicate item views.
                                    content_frame.removeAllViews();
                                    if (!Utils.isNull(attachmentsViews)) {
                                        for (View view : attachmentsViews) {
                                            content_frame.addView(view);
                                        }
                                    }
                                    // The count equals the number of item views; for example,
                                    // three backup files give the text 3.
                                    UIUtils.setText(count_text_view, String.valueOf(ListUtils.size(attachmentsViews)));
                                } catch (Exception ex) {
                                    Log.e(TAG, "reloadDataAndUpdateUI.content_frame.post.run: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Order matters: the file list must be reloaded before the views that read it are rebuilt.
        reloadData();
        updateAttachmentsUI();
    }
}
