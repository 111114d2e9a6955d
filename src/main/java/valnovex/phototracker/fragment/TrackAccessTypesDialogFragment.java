/*
 * Shows a dialog for picking public or private access for a track. A pick is optionally saved as
 * the default in Settings and returned to the target fragment through its onActivityResult, with
 * RESULT_OK and the chosen AccessTypes serialized under ACCESS_TYPE. The close button and cancel
 * frame dismiss without sending anything.
 */
package valnovex.phototracker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.Utils;

public class TrackAccessTypesDialogFragment extends BaseDialogFragment {

    /**
     * Extra key under which the chosen AccessTypes value is serialized in the result intent.
     */
    public static final String ACCESS_TYPE = "AccessType";

    private ViewGroup public_access_frame;
    private ViewGroup private_access_frame;
    private CheckBox save_as_default_check_box;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_track_access_types, container, false);

        public_access_frame = (ViewGroup) rootView.findViewById(R.id.public_access_frame);
        public_access_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check box field is assigned a few lines below, but still inside
                // onCreateView, so it is set before any click can arrive.
                selectTrackTypeAndDismiss(AccessTypes.PUBLIC_TYPE, save_as_default_check_box.isChecked());
            }
        });
        private_access_frame = (ViewGroup) rootView.findViewById(R.id.private_access_frame);
        private_access_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTrackTypeAndDismiss(AccessTypes.PRIVATE_TYPE, save_as_default_check_box.isChecked());
            }
        });
        save_as_default_check_box = (CheckBox) rootView.findViewById(R.id.save_as_default_check_box);

        ImageButton close_button = (ImageButton) rootView.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewGroup cancel_frame = (ViewGroup) rootView.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    /**
     * The default is saved before the target check, so ticking the check box stores the choice
     * even when no target fragment receives it.
     */
    private void selectTrackTypeAndDismiss(AccessTypes accessType, boolean saveAsDefault) {
        if (saveAsDefault) {
            Settings.get(getContext()).setTrackAccessTypeDefault(accessType);
        }
        if (Utils.isNull(getTargetFragment())) {
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable(ACCESS_TYPE, accessType);
        Intent i = new Intent().putExtras(args);
        // Calls the target's onActivityResult directly, echoing the request code registered with
        // the target fragment. The dialog is dismissed only after the result is delivered.
        getTargetFragment().onActivityResult(getTargetRequestCode(), android.app.Activity.RESULT_OK, i);
        dismiss();
    }

}
