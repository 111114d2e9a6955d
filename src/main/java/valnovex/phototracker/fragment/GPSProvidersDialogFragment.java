/*
 * Dialog that lets the user choose where location fixes come from: the platform location manager
 * or the Google Play fused provider. Choosing one wraps the Settings.GPSProviders value under
 * GPS_PROVIDER in an Intent, hands it to the target fragment's onActivityResult with RESULT_OK,
 * then dismisses. The close button and the cancel frame dismiss without sending any result.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class GPSProvidersDialogFragment extends BaseDialogFragment {
  /**
   * Extra key under which the chosen provider enum is stored as a Serializable.
   */
  public static final String GPS_PROVIDER = "GPS_PROVIDER";

	private void selectGPSProviderAndDismiss(Settings.GPSProviders gpsProvider) {
		Bundle args = new Bundle();
		args.putSerializable(GPS_PROVIDER, gpsProvider);

		Intent data = new Intent().putExtras(args);
		// Without a target fragment the choice is dropped and the dialog just closes.
		if (!Utils.isNull(getTargetFragment())) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}

		dismiss();
	}

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_gps_providers, container, false);
    ImageButton close_button = (ImageButton) view.findViewById(R.id.close_button);
    // Closing this way sends no result, so the target keeps its current provider.
    close_button.setOnClickListener(view1 -> dismiss());

    ViewGroup location_manager_frame = (ViewGroup) view.findViewById(R.id.location_manager_frame);
	  UIUtils.setOnClickListener(location_manager_frame, new View.OnClickListener() {
		  @Override
		  public void onClick(View view) {
			  selectGPSProviderAndDismiss(Settings.GPSProviders.LOCATION_MANAGER_PROVIDER);
		  }
	  });

	  ViewGroup play_market_fused_frame = (ViewGroup) view.findViewById(R.id.play_market_fused_frame);
	  UIUtils.setOnClickListener(play_market_fused_frame, new View.OnClickListener() {
		  @Override
		  public void onClick(View view) {
			  selectGPSProviderAndDismiss(Settings.GPSProviders.GOOGLE_PLAY_FUSED_LOCATION_PROVIDER);
		  }
	  });

    ViewGroup cancel_frame = (ViewGroup) view.findViewById(R.id.cancel_frame);
    cancel_frame.setOnClickListener(view12 -> dismiss());

    return view;
  }

}
