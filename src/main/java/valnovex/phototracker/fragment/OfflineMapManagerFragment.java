/*
 * Shows the offline map files and lets the user add more. Each updateUI call first reloads the
 * items from OfflineMapsHelper into mOfflineMapFiles and then rebuilds the list. The rebuild shows
 * the current map name from Settings, builds one view per item and swaps those views into
 * content_frame on the UI thread, then fills in the map count. The popup behind menu_button starts
 * a ZIP file browse with REQUEST_BROWSE_ZIP_FILES, but only for the pro version. The result comes
 * back through onActivityResult and is passed to OfflineMapsHelper.loadOfflineMaps.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.maps.openstreet.OfflineMapsHelper;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class OfflineMapManagerFragment extends BaseFragment {

    private static final String TAG = "BackupManagerFragment";

    final       BaseFragment      mThisForCallback = this;

    private ImageView  menu_button;
    private Toolbar             top_toolbar;
    private ViewGroup         content_frame;

    /**
     * Shared state between the two refresh steps: reloadData replaces it, then reloadViewsData
     * builds views from it and the count is computed from it, so it must be reloaded before the
     * list is rebuilt.
     */
    private List<OfflineMapsHelper.OfflineMapItem> mOfflineMapFiles;

    private TextView current_map_text_view;
    private TextView count_maps_text_view;

    /**
     * The arguments bundle is empty; the fragment reads all its data from OfflineMapsHelper and
     * Settings, not from arguments.
     */
    public static OfflineMapManagerFragment newInstance() {

        Bundle args = new Bundle();

        OfflineMapManagerFragment fragment = new OfflineMapManagerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void reloadData() {
        mOfflineMapFiles = OfflineMapsHelper.getOfflineMapItems(getContext());
    }

    /**
     * Returns null when there is no context, the fragment is not attached, the item list is empty,
     * or building a view throws. Callers treat null as "no views", so content_frame ends up empty.
     * The empty check comes after the ArrayList is allocated, so an empty list still yields null,
     * not an empty list.
     */
    @Nullable
    private List<View> reloadViewsData(final Activity activity, final Context context) {

        List<View> marks;

        try {
            if (Utils.isNull(context)
                    ||
                    !isAdded()
            ) return null;

            marks = new ArrayList<>();

            if (ListUtils.isEmpty(mOfflineMapFiles)) return null;

            for(OfflineMapsHelper.OfflineMapItem itemCur : mOfflineMapFiles) {
                // Each item view gets a callback that re-runs the full updateUI (reload plus
                // rebuild). When the selection flips it also marks the activity result OK, so the
                // screen that opened this one can see that the chosen map changed.
                marks.add(OfflineMapsHelper.inflateOfflineMapItemView(itemCur, getLayoutInflater(), activity, new OfflineMapsHelper.OnUpdateCallback() {
                    @Override
                    public void onUpdateUI(boolean flipSelected) {
                        updateUI();
                        if (flipSelected) {
                            setActivityResultOK();
                        }
                    }
                }));
            }

        } catch(Exception ex) {
            Log.e(TAG, "reloadViewsData: "+ex.getMessage()+"\n"+Debug.getStackTrace(ex));
            marks = null;
        }

        return marks;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results that are not OK are dropped here for every request code, so super never sees a
        // cancelled result.
        if ((resultCode != Activity.RESULT_OK))
            return;

        switch (requestCode) {
            // request code used when browsing for ZIP map files
            case RequestCodes.REQUEST_BROWSE_ZIP_FILES:
                // The chosen ZIP data is handed to OfflineMapsHelper.loadOfflineMaps with the
                // activity that the listener supplies. The list is refreshed later by onResume,
                // not by this call.
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        OfflineMapsHelper.loadOfflineMaps(getContext(), data, activity);
                    }
                });
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The popup is built by hand below because the Toolbar's icon is a plain ImageView.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_offline_maps_manager, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        top_toolbar             = (Toolbar)view.findViewById(R.id.top_toolbar);

        content_frame = (ViewGroup) view.findViewById(R.id.content_frame);

        menu_button = (ImageView) view.findViewById(R.id.menu_button);
        UIUtils.setOnClickListener(menu_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Utils.isNull(getContext())) return;

                // The menu is inflated into a standalone MenuBuilder on each click.
                // MenuPopupHelper anchors it to menu_button and forces icons to show, which a
                // normal overflow menu would hide.
                MenuBuilder menuBuilder = new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                MenuCompat.setGroupDividerEnabled(menuBuilder, true);

                inflater.inflate(R.menu.menu_offline_map_manager, menuBuilder);
                for(MenuItem menuItem : menuBuilder.getVisibleItems()) {
                    final int id = menuItem.getItemId();
                    final boolean isVisible = true;
                    menuItem.setVisible(isVisible);
                }
                MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, menu_button);
                optionsMenu.setForceShowIcon(true);

                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

                        // Only the load-more item is acted on. Returning false leaves the
                        // selection unconsumed by this callback.
                        if (item.getItemId() == R.id.menu_load_more_map_item) {

                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    // Non-pro builds get the upgrade dialog instead of the file
                                    // browser.
                                    if (!ProtectUtils.isProLegalVersion(activity)) {
                                        GetProVersionHelper.showDialog(activity);
                                        return;
                                    }
                                    // The last argument is passed straight to AttachmentsHelper.
                                    // The picked files come back in onActivityResult under this
                                    // request code.
                                    AttachmentsHelper.browseZIPFiles(activity, RequestCodes.REQUEST_BROWSE_ZIP_FILES, true);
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

        this.current_map_text_view = (TextView) view.findViewById(R.id.current_map_text_view);
        this.count_maps_text_view = (TextView) view.findViewById(R.id.count_maps_text_view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume also picks up maps loaded while the file browser was in front.
        updateUI();
    }

    protected void updateListUI() {
        // Skips the whole refresh when the fragment has no context or the view has not been
        // created yet, since content_frame is only set in onCreateView.
        if (Utils.isNullVarArgs(getContext(),content_frame)) return;

        UIUtils.setText(current_map_text_view, Settings.get(getContext()).getOpenStreetOfflineCurrentMap());
        // The count is blanked first and only set once the new views are attached, so a stale
        // number is never shown next to a new list.
        UIUtils.setText(count_maps_text_view, StringUtils.EMPTY_STRING);

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                // Views are built inside the listener, then attached through content_frame.post.
                // runOnUiThread keeps the attach step on the main thread.
                final List<View> noteViews = reloadViewsData(activity, getContext());

                content_frame.post(new Runnable() {
                    public void run() {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    if (Utils.isNull(content_frame)) return;

                                    // Clearing first matters because updateUI runs on every resume
                                    // and on every item callback; without it the items would be
                                    // appended again each time.
                                    content_frame.removeAllViews();
                                    if (!Utils.isNull(noteViews)) {
                                        for (View noteView : noteViews) {
                                            content_frame.addView(noteView);
                                        }
                                    }
                                    // The count comes from getTotalMapsCount over the same
                                    // mOfflineMapFiles that produced the views, rather than from
                                    // the number of child views.
                                    UIUtils.setText(count_maps_text_view, String.valueOf(OfflineMapsHelper.OfflineMapItem.getTotalMapsCount(mOfflineMapFiles)));
                                } catch(Exception ex) {
                                    Log.e(TAG, "updateListUI.content_frame.post.run: "+ex.getMessage()+"\n"+ Debug.getStackTrace(ex));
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
        // The order matters: reloadData must run before updateListUI, which reads mOfflineMapFiles
        // both for the views and for the count.
        reloadData();
        updateListUI();
    }
}
