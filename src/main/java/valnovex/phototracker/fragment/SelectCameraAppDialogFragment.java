/*
 * Shows a dialog that lists camera apps from CameraUtils and hands the chosen package name back to
 * the target fragment. Each row's click calls selectAppAndDismiss with the ResolveInfo bound to
 * it. That method can save the app as the default before sending RESULT_OK with
 * CAMERA_APP_PACKAGE_NAME through the target's onActivityResult. A constructor flag, kept in the
 * fragment arguments, decides whether the save-as-default check box is shown.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.CameraUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.PackageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SelectCameraAppDialogFragment extends BaseDialogFragment {

    private static final String TAG = "SelectCameraAppDialog";

    /**
     * Extra key under which the chosen package name is put in the result Intent; the receiver
     * reads it with the same key.
     */
    public static final String CAMERA_APP_PACKAGE_NAME = "CAMERA_APP_PACKAGE_NAME";
    private static final String ARG_SHOW_DEFAULT_CHECK_BOX = "SHOW_DEFAULT_CHECK_BOX";

    private CheckBox save_as_default_check_box;

    private RecyclerView mRecyclerView;
    private AppListAdapter mAdapter;

    private boolean mShowDefaultCheckBox;

    // The framework re-creates the dialog after a rotation or a restart through this constructor;
    // the flag then comes back from the arguments in onCreate.
    public SelectCameraAppDialogFragment() {
    }

    /**
     * Writes the flag to both the field and the arguments; only the arguments survive the
     * framework re-creating the dialog.
     */
    public SelectCameraAppDialogFragment(Boolean showDefaultCheckBox) {
        this.mShowDefaultCheckBox = showDefaultCheckBox;
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_DEFAULT_CHECK_BOX, showDefaultCheckBox);
        setArguments(args);
    }

    public boolean isShowDefaultCheckBox() {
        return this.mShowDefaultCheckBox;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the flag back from the arguments, which overwrites the field on every creation;
        // requireArguments throws if no arguments were set.
        mShowDefaultCheckBox = requireArguments().getBoolean(ARG_SHOW_DEFAULT_CHECK_BOX);
    }

    private void reloadListHolder() {
        if (Utils.isNull(getContext()))
            return;
        // If the query returns an empty list, the method exits before any adapter is attached, so
        // the list stays blank.
        List<ResolveInfo> resolveInfos = CameraUtils.getCameraAppsResolveInfo(getContext());
        if (ListUtils.isEmpty(resolveInfos)) {
            return;
        }
        // The first call creates and attaches the adapter; later calls reuse it, swap in the new
        // list and redraw every row.
        if (mAdapter == null) {
            mAdapter = new AppListAdapter(resolveInfos);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.setResolveInfo(resolveInfos);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_camera_app, parent, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Runs before the check box lookup below; the adapter only needs mRecyclerView, which is
        // set just above.
        reloadListHolder();

        save_as_default_check_box = (CheckBox) view.findViewById(R.id.save_as_default_check_box);
        // GONE removes the check box from the layout instead of leaving blank space. It still
        // exists, so selectAppAndDismiss can read its state either way.
        save_as_default_check_box.setVisibility(isShowDefaultCheckBox() ? View.VISIBLE : View.GONE);

        return view;
    }

    private void selectAppAndDismiss(ResolveInfo appInfo) {
        // Covers a row clicked before bind ever set its ResolveInfo.
        if (Utils.isNull(appInfo))
            return;
        // Saves a default only when the box is ticked and a package name exists. Choosing one
        // default app also switches the multi-photo-apps setting off.
        if (save_as_default_check_box.isChecked()) {
            if (!StringUtils.isNullOrBlank(appInfo.activityInfo.packageName)) {
                Settings.get(getContext()).setPhotoDefaultApp(appInfo.activityInfo.packageName);
                Settings.get(getContext()).setMultiPhotoApps(false);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(CAMERA_APP_PACKAGE_NAME, appInfo.activityInfo.packageName);
        Intent intent = new Intent().putExtras(bundle);
        // Without a target fragment the choice is not delivered anywhere, but the dialog is still
        // dismissed below.
        if (!Utils.isNull(getTargetFragment())) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }

        dismiss();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes

    public class AppListHolder extends RecyclerView.ViewHolder {

        /**
         * Set in bind and read by the click listener, so a recycled holder always reports the app
         * it currently shows.
         */
        ResolveInfo mResolveInfo;
        private final TextView app_text_view;
        private final TextView app_sub_text_view;
        private final ImageView app_image_view;

        public AppListHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calls the outer dialog's method; this works because the holder is an inner
                    // class of the dialog.
                    selectAppAndDismiss(mResolveInfo);
                }
            });
            app_image_view = (ImageView) itemView.findViewById(R.id.app_image_view);
            app_text_view = (TextView) itemView.findViewById(R.id.app_text_view);
            app_sub_text_view = (TextView) itemView.findViewById(R.id.app_sub_text_view);
        }

        public void bind(ResolveInfo resolveInfo) {
            if (Utils.isNull(resolveInfo))
                return;
            if (Utils.isNull(getContext()))
                return;
            try {
                // Assigned before label and icon are loaded, so the row stays clickable even if
                // loading throws.
                mResolveInfo = resolveInfo;
                app_text_view.setText(PackageUtils.loadLabel(mResolveInfo, getContext()));
                // The second line shows the activity's process name, or an empty string when there
                // is no activityInfo.
                app_sub_text_view.setText(!Utils.isNull(mResolveInfo.activityInfo)
                                          ? mResolveInfo.activityInfo.processName
                                          : StringUtils.EMPTY_STRING);
                app_image_view.setImageDrawable(PackageUtils.loadIcon(mResolveInfo, getContext()));
            } catch (Exception ex) {
                // Failures while loading the label or icon are only logged, which leaves that row
                // partly filled.
                Log.e(TAG, "bind: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            }
        }
    }

    public class AppListAdapter extends RecyclerView.Adapter<AppListHolder> {
        private List<ResolveInfo> mApps;

        public AppListAdapter(List<ResolveInfo> resolveInfos) {
            mApps = resolveInfos;
        }

        @Override
        public AppListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the dialog's context; parent is passed with attachToRoot false so the
            // row's layout params come from the RecyclerView.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.list_item_app, parent, false);
            return new AppListHolder(view);
        }

        @Override
        public void onBindViewHolder(AppListHolder holder, int position) {
            ResolveInfo app = mApps.get(position);
            holder.bind(app);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows rather than throwing.
            if (Utils.isNull(mApps))
                return 0;
            return mApps.size();
        }

        /**
         * Only replaces the list. The caller must notify the adapter afterwards, as
         * reloadListHolder does.
         */
        public void setResolveInfo(List<ResolveInfo> apps) {
            mApps = apps;
        }
    }
}
