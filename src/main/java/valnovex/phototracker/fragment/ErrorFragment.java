/*
 * Full-screen error page that shows a title and description passed in through the newInstance
 * arguments, with an optional switch to stop error notifications. updateUI runs on each resume; it
 * copies the arguments into the views and sets the switch from Settings. Toggling the switch
 * writes the opposite boolean back to Settings, so the switch and the setting stay inverse to each
 * other.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class ErrorFragment extends BaseFragment {
    private static final String TAG = "PhotoTracker";

    /**
     * Argument keys written by newInstance and read back in updateUI.
     */
    public static final String EXTRA_ERROR_TITLE =
            "ErrorFragment.error_title";
    public static final String EXTRA_ERROR_DESCRIPTION =
            "ErrorFragment.error_description";
    public static final String EXTRA_ALLOW_SWITCH_OFF =
            "phototracker.ErrorActivity.allow_switch_off";

    private String mErrorDescription;

    private TextView error_title_text_view;
    private TextView error_description_text_view;
    private Switch dont_show_switch;

    public ErrorFragment() {
        // Required empty public constructor
    }

    public static ErrorFragment newInstance(
            String error_title,
            String error_description,
            boolean allowSwitchOff
    ) {

        Bundle args = new Bundle();
        args.putString(EXTRA_ERROR_TITLE, error_title);
        args.putString(EXTRA_ERROR_DESCRIPTION, error_description);
        args.putBoolean(EXTRA_ALLOW_SWITCH_OFF, allowSwitchOff);
        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_error, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        error_title_text_view = (TextView) v.findViewById(R.id.error_title_text_view);
        error_description_text_view = (TextView) v.findViewById(R.id.error_description_text_view);
        dont_show_switch = (Switch) v.findViewById(R.id.dont_show_switch);
        // The switch means "do not show", so checking it stores false for error push notifications
        // and unchecking it stores true.
        dont_show_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Settings.get(getContext()).setErrorPushNotification(!isChecked);
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Without arguments the views keep their layout defaults.
        if (Utils.isNull(getArguments())) return;
        UIUtils.setText(error_title_text_view,
                getArguments().getString(ErrorFragment.EXTRA_ERROR_TITLE));
        UIUtils.setText(error_description_text_view,
                getArguments().getString(ErrorFragment.EXTRA_ERROR_DESCRIPTION));
        // The switch is shown unless the caller passed allowSwitchOff as false; a missing key
        // defaults to visible.
        UIUtils.setVisibility(
                dont_show_switch,
                getArguments().getBoolean(EXTRA_ALLOW_SWITCH_OFF, true));
        // The checked state is the inverse of the setting, mirroring the listener above; for
        // example, notifications turned on show the switch unchecked.
        UIUtils.setChecked(dont_show_switch, !Settings.get(getContext()).isErrorPushNotification());
    }
}
