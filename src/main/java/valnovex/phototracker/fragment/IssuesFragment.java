/*
 * Presents a checklist of device conditions for location tracking, showing whether each one is met
 * and offering shortcuts into the matching system or app settings. onCreateView binds the views
 * and wires the clicks, and each issue's frame and settings button lead to the same place.
 * updateUI runs on every resume and on the refresh button. It evaluates the location-services,
 * location-permission and battery-optimization checks synchronously, then starts an asynchronous
 * check for the permission-removal option. The summary icon and bottom message are set twice:
 * first from the three synchronous results, then from all four once the asynchronous result
 * reaches the UI thread. The checkbox stores the inverse of its state as the issue-assistant
 * setting.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.IssuesHelper;
import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class IssuesFragment extends BaseFragment {

	private static final String TAG = "IssuesFragment";



	/**
	 * The summary icon switches between the colored and the gray alert image depending on whether
	 * any issue is present.
	 */
	private ImageView issue_image_view;
	private TextView bottom_message_configured_textview;
	private TextView bottom_message_failed_textview;
	// refresh button
	private ImageButton refresh_button;
	// location_issue issue
	private ViewGroup location_issue_frame;
	/**
	 * For each issue, updateUI shows exactly one of the configured and failed texts; the
	 * permission-removal pair is hidden while its check is pending.
	 */
	private TextView location_issue_configured_textview;
	private TextView location_issue_failed_textview;
	private ImageButton location_issue_settings_button;
	// location_all_time_issue issue
	private ViewGroup location_all_time_issue_frame;
	private TextView location_all_time_issue_configured_textview;
	private TextView location_all_time_issue_failed_textview;
	private ImageButton location_all_time_issue_settings_button;
	// power_management_issue issue
	private ViewGroup power_management_issue_frame;
	private TextView power_management_issue_configured_textview;
	private TextView power_management_issue_failed_textview;
	private ImageButton power_management_issue_settings_button;
	// permission_removal_issue issue
	private ViewGroup permission_removal_issue_frame;
	/**
	 * Stands in for the permission-removal status texts until the asynchronous check reports back.
	 */
	private ViewGroup permission_removal_issue_progress_frame;
	private TextView permission_removal_issue_configured_textview;
	private TextView permission_removal_issue_failed_textview;
	private ImageButton permission_removal_issue_settings_button;
	// autostart issue
	private ViewGroup autostart_issue_frame;
	private ImageButton autostart_issue_settings_button;
	// add_gps_search_issue issue
	private ViewGroup add_gps_search_issue_frame;
	private ImageButton add_gps_search_issue_settings_button;
	// not_show_warning checkbox
	private CheckBox not_show_warning_checkbox;


	public IssuesFragment() {
	}

	public static IssuesFragment newInstance( ) {
		return new IssuesFragment();
	}


	/**
	 * When true, shows the failed bottom message and the colored alert icon; when false, shows the
	 * configured message and the gray icon.
	 */
	private void updateAllSettingsUI(boolean isIssueShow) {
		UIUtils.setVisibility(bottom_message_configured_textview, !isIssueShow);
		UIUtils.setVisibility(bottom_message_failed_textview, isIssueShow);
		UIUtils.setImageResource(issue_image_view, isIssueShow ? R.mipmap.ic_alert : R.mipmap.ic_alert_gray);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_issues, parent, false);

		resetTitleAndAddBackButton(v, R.id.top_toolbar);

		issue_image_view = (ImageView)v.findViewById(R.id.issue_image_view);

		refresh_button = (ImageButton) v.findViewById(R.id.refresh_button);
		// Reruns every check without leaving the screen.
		UIUtils.setOnClickListener(refresh_button,
				view -> {
					updateUI();
				}
		);
		// location_issue issue
		location_issue_frame = (ViewGroup)v.findViewById(R.id.location_issue_frame);
		location_issue_configured_textview = (TextView)v.findViewById(R.id.location_issue_configured_textview);
		location_issue_failed_textview = (TextView)v.findViewById(R.id.location_issue_failed_textview);
		location_issue_settings_button = (ImageButton) v.findViewById(R.id.location_issue_settings_button);
		// Only the location-services row opens the system GPS settings dialog; the other status
		// rows open the app settings dialog.
		UIUtils.setOnClickListener(location_issue_frame,
			view -> {
			IssuesHelper.startSystemGPSSettingsDialog(getContext());
		});
		UIUtils.setOnClickListener(location_issue_settings_button,
				view -> {
			IssuesHelper.startSystemGPSSettingsDialog(getContext());
		});
		// location_all_time_issue issue
		location_all_time_issue_frame = (ViewGroup)v.findViewById(R.id.location_all_time_issue_frame);
		location_all_time_issue_configured_textview = (TextView)v.findViewById(R.id.location_all_time_issue_configured_textview);
		location_all_time_issue_failed_textview = (TextView)v.findViewById(R.id.location_all_time_issue_failed_textview);
		location_all_time_issue_settings_button = (ImageButton) v.findViewById(R.id.location_all_time_issue_settings_button);
		UIUtils.setOnClickListener(location_all_time_issue_frame,
				view -> {
			IssuesHelper.startAppSettingsDialog(getContext());
		});
		UIUtils.setOnClickListener(location_all_time_issue_settings_button,
				view -> {
			IssuesHelper.startAppSettingsDialog(getContext());
		});
		// power_management_issue issue
		power_management_issue_frame = (ViewGroup)v.findViewById(R.id.power_management_issue_frame);
		power_management_issue_configured_textview = (TextView)v.findViewById(R.id.power_management_issue_configured_textview);
		power_management_issue_failed_textview = (TextView)v.findViewById(R.id.power_management_issue_failed_textview);
		power_management_issue_settings_button = (ImageButton) v.findViewById(R.id.power_management_issue_settings_button);
		UIUtils.setOnClickListener(power_management_issue_frame,
				view -> {
			IssuesHelper.startAppSettingsDialog(getContext());
		});
		UIUtils.setOnClickListener(power_management_issue_settings_button,
				view -> {
			IssuesHelper.startAppSettingsDialog(getContext());
		});
		// permission_removal_issue issue
		permission_removal_issue_frame = (ViewGroup)v.findViewById(R.id.permission_removal_issue_frame);
		permission_removal_issue_progress_frame = (ViewGroup)v.findViewById(R.id.permission_removal_issue_progress_frame);
		permission_removal_issue_configured_textview = (TextView)v.findViewById(R.id.permission_removal_issue_configured_textview);
		permission_removal_issue_failed_textview = (TextView)v.findViewById(R.id.permission_removal_issue_failed_textview);
		permission_removal_issue_settings_button = (ImageButton) v.findViewById(R.id.permission_removal_issue_settings_button);
		UIUtils.setOnClickListener(permission_removal_issue_frame,
				view -> {
			IssuesHelper.startAppSettingsDialog(getContext());
		});
		UIUtils.setOnClickListener(permission_removal_issue_settings_button,
				view -> {
			IssuesHelper.startAppSettingsDialog(getContext());
		});
		// autostart issue
		autostart_issue_frame = (ViewGroup)v.findViewById(R.id.autostart_issue_frame);
		// The autostart and GPS-search rows have no status views, so updateUI never changes them;
		// they only provide shortcuts.
		autostart_issue_settings_button = (ImageButton) v.findViewById(R.id.autostart_issue_settings_button);
		UIUtils.setOnClickListener(autostart_issue_frame,
				view -> {
			IssuesHelper.startAppSettingsDialog(getContext());
		});
		UIUtils.setOnClickListener(autostart_issue_settings_button,
				view -> {
			IssuesHelper.startAppSettingsDialog(getContext());
		});
		// add_gps_search_issue issue
		add_gps_search_issue_frame = (ViewGroup)v.findViewById(R.id.add_gps_search_issue_frame);
		add_gps_search_issue_settings_button = (ImageButton) v.findViewById(R.id.add_gps_search_issue_settings_button);
		// Opens SettingsActivity with the key "on_location_changed_switch" passed to newIntent.
		UIUtils.setOnClickListener(add_gps_search_issue_frame,
				view ->
					startActivity(SettingsActivity.newIntent("on_location_changed_switch", getContext()))
		);
		UIUtils.setOnClickListener(add_gps_search_issue_settings_button,
				view ->
					startActivity(SettingsActivity.newIntent("on_location_changed_switch", getContext()))
		);
		// not_show_warning checkbox

		not_show_warning_checkbox = (CheckBox)v.findViewById(R.id.not_show_warning_checkbox);
		// Checking the box means "don't show warnings", so setIssueAssistant receives the negated
		// state.
		not_show_warning_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.get(getContext()).setIssueAssistant(!isChecked);
			}
		});
		// bottom message
		bottom_message_configured_textview = (TextView)v.findViewById(R.id.bottom_message_configured_textview);
		bottom_message_failed_textview = (TextView)v.findViewById(R.id.bottom_message_failed_textview);

		return v;
	}

	/**
	 * Rerunning the checks on resume means that returning from a settings screen shows the updated
	 * statuses.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}



    // refreshes statuses
	@Override
	public void updateUI() {
		super.updateUI();

		// Every check needs a context, so a detached fragment stops here before touching any view.
		if (Utils.isNull(getContext()))	return;


		// location_issue issue
		boolean bLocationPermission = TrackerLocationServicesHelper.checkLocationServices(getContext(), true);
		UIUtils.setVisibility(location_issue_configured_textview, bLocationPermission);
		UIUtils.setVisibility(location_issue_failed_textview, !bLocationPermission);

		// location_all_time_issue  issue
		boolean bBackgroundLocationPermission =
				PermissionsLocationHelper.checkLocationPermissionsSilent(getContext()) &
				PermissionsLocationHelper.checkBackgroundLocationPermissionsSilent(getContext())
				;
		UIUtils.setVisibility(location_all_time_issue_configured_textview, bBackgroundLocationPermission);
		UIUtils.setVisibility(location_all_time_issue_failed_textview, !bBackgroundLocationPermission);
		// power_management_issue issue
		boolean bIsIgnoringBatteryOptimizations = IssuesHelper.isIgnoringBatteryOptimizations(getContext());
		UIUtils.setVisibility(power_management_issue_configured_textview, bIsIgnoringBatteryOptimizations);
		UIUtils.setVisibility(power_management_issue_failed_textview, !bIsIgnoringBatteryOptimizations);
		// permission_removal_issue issue
		// hide permission_removal_issue issue 'status' fields; let's show progress frame
		UIUtils.setVisibility(permission_removal_issue_progress_frame, true);
		UIUtils.setVisibility(permission_removal_issue_configured_textview, false);
		UIUtils.setVisibility(permission_removal_issue_failed_textview, false);

		// This call returns before the check completes, so the summary below is first computed
		// from the three synchronous results. The callback captures those three booleans from this
		// updateUI call and combines them with its own result.
		IssuesHelper.startIsPermissionRemovalOptionDisabled(getContext(), new IssuesHelper.OnCompleted() {
			@Override
			public void onCompleted(boolean bIssueExists) {
				getAvailableActivity(new ActivityEnabledListener() {
					@Override
					public void onActivityEnabled(FragmentActivity activity) {
						// runOnUiThread makes sure the view changes happen on the UI thread,
						// whichever thread delivered the callback.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// let's update permission_removal_issue issue fields
								UIUtils.setVisibility(permission_removal_issue_progress_frame, false);
								// The summary is then recomputed with the fourth result. For
								// example, if location, permission and battery checks all pass but
								// bIssueExists is true, the screen changes from the configured
								// message and gray icon to the failed message and colored icon.
								UIUtils.setVisibility(permission_removal_issue_configured_textview, !bIssueExists);
								UIUtils.setVisibility(permission_removal_issue_failed_textview, bIssueExists);
								// update main page common UI together with all other fields
								updateAllSettingsUI(
										!bLocationPermission                ||
										!bBackgroundLocationPermission      ||
										!bIsIgnoringBatteryOptimizations    ||
										bIssueExists
								);

							}
						});
					}
				});

			}
		});
		// update main page common UI
		updateAllSettingsUI(
				!bLocationPermission                ||
				!bBackgroundLocationPermission      ||
				!bIsIgnoringBatteryOptimizations
		);

	}
}
