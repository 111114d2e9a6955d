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

/**
 * Dialog for choosing an OpenStreetMap layer. The choice goes to the target fragment's
 * onActivityResult under MAP_LAYER.
 */
public class MapLayersOpenStreetDialogFragment extends BaseDialogFragment {

	public final static String MAP_LAYER = "MapLayer";

	/**
	 * frameId must exist in the inflated layout.
	 */
	private void addOnClickListener(int frameId, final Settings.OpenStreetMapLayers openStreetMapLayer, View view){
		ViewGroup frame = (ViewGroup) view.findViewById(frameId);
		frame.setOnClickListener(v -> selectMapLayerAndDismiss(openStreetMapLayer));
	}

	/**
	 * A target fragment must be set before the dialog is shown.
	 */
	private void selectMapLayerAndDismiss(final Settings.OpenStreetMapLayers openStreetMapLayer){
		Bundle data = new Bundle();
		data.putSerializable(MAP_LAYER, openStreetMapLayer);
		Intent intent = new Intent().putExtras(data);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		dismiss();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_open_street_layers, container, false);
		ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(v -> dismiss());

		addOnClickListener(R.id.open_street_frame, Settings.OpenStreetMapLayers.DEFAULT, view);
		addOnClickListener(R.id.topo_frame, Settings.OpenStreetMapLayers.TOPO, view);
		addOnClickListener(R.id.wikimedia_frame, Settings.OpenStreetMapLayers.WIKIMEDIA, view);
		addOnClickListener(R.id.openstreet_offline_frame, Settings.OpenStreetMapLayers.OFFLINE, view);
		addOnClickListener(R.id.outdoors_frame, Settings.OpenStreetMapLayers.OUTDOORS, view);
		addOnClickListener(R.id.satellite_frame, Settings.OpenStreetMapLayers.SATELLITE, view);
		addOnClickListener(R.id.hikebike_frame, Settings.OpenStreetMapLayers.HIKEBIKEMAP, view);

		ViewGroup cancelFrame = (ViewGroup) view.findViewById(R.id.cancel_frame);
		// Cancel dismisses without sending a result.
		cancelFrame.setOnClickListener(v -> dismiss());

		return view;
	}
}
