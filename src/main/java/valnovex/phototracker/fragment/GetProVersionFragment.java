/*
 * Screen with a single buy button that hands the host activity to
 * TravelTrackerHelper.goToProVersion.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.R;
import valnovex.phototracker.TravelTrackerHelper;
import valnovex.phototracker.utils.BaseFragment;

public class GetProVersionFragment extends BaseFragment {
	private Button mBuyProButton;

	public static GetProVersionFragment newInstance() {
		return new GetProVersionFragment();
	}

	private void goToProVersion() {
		// The handoff runs through BaseFragment.getAvailableActivity, which supplies the activity
		// to the callback.
		getAvailableActivity(new ActivityEnabledListener() {
			@Override
			public void onActivityEnabled(FragmentActivity activity) {
				TravelTrackerHelper.goToProVersion(activity);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_get_pro_version, container, false);

		mBuyProButton = view.findViewById(R.id.buy_pro_button);
		mBuyProButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToProVersion();
			}
		});

  	return view;
	}
}
