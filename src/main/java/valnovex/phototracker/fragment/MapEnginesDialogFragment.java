package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Dialog for choosing a map engine. The choice goes to the target fragment's onActivityResult.
 */
public class MapEnginesDialogFragment extends BaseDialogFragment {

	public final static String MAP_ENGINE = "MapEngine";

	/**
	 * Sends RESULT_OK with the engine under MAP_ENGINE. Without a target fragment the dialog only
	 * closes.
	 */
	private void selectTrackTypeAndDismiss(final Settings.MapEngines mapEngine){
		Bundle data = new Bundle();
		data.putSerializable(MAP_ENGINE, mapEngine);
		Intent intent = new Intent().putExtras(data);
		if(!Utils.isNull(getTargetFragment())) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
		dismiss();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_engines, container, false);
		ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
		// Close and cancel dismiss without a result, so the target gets no callback.
		closeButton.setOnClickListener(v -> dismiss());

		ViewGroup openStreetFrame = (ViewGroup) view.findViewById(R.id.open_street_frame);
		UIUtils.setOnClickListener(openStreetFrame, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTrackTypeAndDismiss(Settings.MapEngines.OPEN_STREET_MAP);
			}
		});

		ViewGroup googleStreetFrame = (ViewGroup) view.findViewById(R.id.google_frame);
		UIUtils.setOnClickListener(googleStreetFrame, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTrackTypeAndDismiss(Settings.MapEngines.GOOGLE_MAP);
			}
		});

		ViewGroup yandexFrame = (ViewGroup) view.findViewById(R.id.yandex_frame);
		UIUtils.setOnClickListener(yandexFrame, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTrackTypeAndDismiss(Settings.MapEngines.YANDEX_MAP);
			}
		});

		ViewGroup rustoreFrame = (ViewGroup) view.findViewById(R.id.rustore_frame);
		UIUtils.setOnClickListener(rustoreFrame, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTrackTypeAndDismiss(Settings.MapEngines.RUSTORE_MAP);
			}
		});

		ViewGroup cancelFrame = (ViewGroup) view.findViewById(R.id.cancel_frame);
		cancelFrame.setOnClickListener(v -> dismiss());

		return view;
	}
}
