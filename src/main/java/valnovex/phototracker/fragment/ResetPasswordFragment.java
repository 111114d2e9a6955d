/*
 * Shows a password-reset screen whose email field is prefilled from the stored login email. A
 * button click rejects a blank address, remembers the typed one in Settings and then, once
 * BaseFragment supplies an activity, runs UserOperation.resetPassword with a User that carries
 * only that email. The OnUserOperationCompleted callback then shows either a confirmation or an
 * error message box.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class ResetPasswordFragment extends BaseFragment {

    private EditText email_text;

    private Button reset_password_button;

    /**
     * Takes no arguments, so the fragment keeps no state beyond its views.
     */
    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_reset_password, container, false);

        // Passes the toolbar id boxed as an Integer, which is the form resetTitleAndAddBackButton
        // accepts here.
        resetTitleAndAddBackButton(v, Integer.valueOf(R.id.top_toolbar));

        email_text = (EditText) v.findViewById(R.id.email_text);
        // Prefills with the last email saved under the login key, so a user coming from the login
        // screen usually need not retype it.
        email_text.setText(Settings.get(getContext()).getPhotoTrackerLoginEmail());

        reset_password_button = (Button) v.findViewById(R.id.reset_password_button);
        reset_password_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A blank or whitespace-only field stops here with an error box, and no
                        // request is sent.
                        if (StringUtils.isNullOrBlank(email_text.getText().toString())) {
                            MessageUtils.showMessageBox(R.string.app_error_title,
                                    R.string.email_blank,
                                    getContext());
                        } else {
                            final User userTemplate = new User();
                            userTemplate.setEmail(email_text.getText().toString());
                            // Saves the typed address before the request runs, so it is kept as
                            // the login email even if the reset fails.
                            Settings.get(getContext()).setPhotoTrackerLoginEmail(userTemplate.getEmail());
                            // The request needs a live FragmentActivity, so it is started from
                            // this listener rather than directly with getActivity().
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    new UserOperation(userTemplate, getContext(), activity,
                                            new OnUserOperationCompleted() {
                                                @Override
                                                public void onTaskCompleted(User user) {
                                                    // Returns without touching the UI if the check finds
                                                    // the returned user or the context null;
                                                    // getContext() is null once the fragment is no
                                                    // longer attached.
                                                    if (Utils.isNullVarArgs(user, getContext()))
                                                        return;
                                                    // Saves the email as returned by the backend, which
                                                    // replaces the value stored from the field before
                                                    // the request.
                                                    Settings.get(getContext()).setPhotoTrackerLoginEmail(user.getEmail());
                                                    MessageUtils.showMessageBox(
                                                            getString(R.string.backend_reset_password_finish_title),
                                                            getString(R.string.backend_reset_password_finish_message, user.getEmail()),
                                                            R.mipmap.ic_ok_gray,
                                                            getContext());
                                                }

                                                @Override
                                                public void onTaskFailed(String errorType) {
                                                    // Skips the error box when the fragment has no
                                                    // context any more, since getString and the dialog
                                                    // both need one.
                                                    if (Utils.isNull(getContext()))
                                                        return;
                                                    MessageUtils.showMessageBox(
                                                            getString(R.string.app_error_title),
                                                            getString(R.string.backend_reset_password_finish_fail_message) + "\n\n" + errorType,
                                                            R.mipmap.ic_error,
                                                            false,
                                                            getContext());
                                                }
                                            }).resetPassword();
                                }
                            });
                        }
                    }
                }
        );

        return v;
    }

}
