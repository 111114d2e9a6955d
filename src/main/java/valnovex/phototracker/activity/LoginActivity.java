/*
 * Runs the sign-in screen in two modes chosen by an intent extra: the login form built from
 * activity_login, or a password reset screen that hosts a fragment. In form mode one button logs
 * in or registers depending on the register check box. A second button starts Google sign-in,
 * whose result comes back through onActivityResult, and a third opens this activity again in reset
 * mode. Each of the three sign-in paths builds a User and hands it to UserOperation with a new
 * LoginCompleted callback. The entered e-mail, and when registering the names, are saved to
 * Settings before the request and prefill the form next time.
 */
package valnovex.phototracker.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.fragment.ResetPasswordFragment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAddInfoHelper;
import valnovex.phototracker.utils.Md5Utils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Log in, register or sign in with Google. A signed-in user is saved as the current user and the
 * screen returns RESULT_OK with NEED_RUN_SYNC_PROCESS, so the start screen offers a sync. The same
 * activity, opened with EXTRA_RESET_PASSWORD, hosts ResetPasswordFragment.
 */
public class LoginActivity extends SingleFragmentActivity {

    /**
     * Key of the boolean result extra the caller reads after RESULT_OK.
     */
    private static final String NEED_RUN_SYNC_PROCESS = "NEED_RUN_SYNC_PROCESS";

    /**
     * Boolean extra; true switches this activity to the reset-password screen.
     */
    private static final String EXTRA_RESET_PASSWORD = "LoginActivity.reset_password";
    /**
     * onActivityResult ignores results carrying any other request code.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 1;

    /**
     * Found in onCreate in form mode only; they stay null in reset mode.
     */
    private EditText email_text;
    private EditText password_text;
    private ViewGroup register_frame;
    private EditText name_text;
    private EditText full_name_text;
    private CheckBox register_check_box;
    private Button login_button;

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, LoginActivity.class);
    }

    /**
     * Opens a second instance of this activity on top, in reset mode.
     */
    private static Intent newResetPasswordIntent(Context packageContext) {
        Intent intent = newIntent(packageContext);
        intent.putExtra(EXTRA_RESET_PASSWORD, true);
        return intent;
    }

    private boolean isResetPasswordMode() {
        return getIntent().getBooleanExtra(EXTRA_RESET_PASSWORD, false);
    }

    @Override
    protected int getLayoutResId() {
        // Reset mode keeps the SingleFragmentActivity layout for the fragment; form mode uses
        // activity_login.
        return isResetPasswordMode() ? super.getLayoutResId() : R.layout.activity_login;
    }

    /**
     * The login form is this activity's own layout; only the reset-password mode hosts a fragment.
     */
    @Override
    protected Fragment createFragment() {
        return isResetPasswordMode() ? ResetPasswordFragment.newInstance() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset mode shows only the fragment, so the form setup below is skipped.
        if (isResetPasswordMode()) {
            return;
        }

        Toolbar top_toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        setSupportActionBar(top_toolbar);
        top_toolbar.setNavigationOnClickListener(v -> finish());
        if (!Utils.isNull(getSupportActionBar())) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(StringUtils.EMPTY_STRING);
        }

        email_text = (EditText) findViewById(R.id.email_text);
        password_text = (EditText) findViewById(R.id.password_text);
        register_frame = (ViewGroup) findViewById(R.id.register_frame);
        name_text = (EditText) findViewById(R.id.name_text);
        full_name_text = (EditText) findViewById(R.id.full_name_text);

        // Prefills the e-mail with the saved login e-mail, falling back to the saved register
        // e-mail, and fills the names from the last registration.
        email_text.setText(StringUtils.coalesce(Settings.get(this).getPhotoTrackerLoginEmail(),
                Settings.get(this).getPhotoTrackerRegisterEmail()));
        name_text.setText(Settings.get(this).getPhotoTrackerRegisterName());
        full_name_text.setText(Settings.get(this).getPhotoTrackerRegisterFullName());

        login_button = (Button) findViewById(R.id.login_button);
        // The listener reads register_check_box at click time; the field is assigned a few lines
        // later, before any click can arrive.
        login_button.setOnClickListener(v -> {
            if (register_check_box.isChecked()) {
                register();
            } else {
                login();
            }
        });

        register_check_box = (CheckBox) findViewById(R.id.register_check_box);
        register_check_box.setOnCheckedChangeListener((buttonView, isChecked) -> updateRegisterModeUI());
        // Needs login_button already found. This first call matches the form to the box's initial
        // state, so an unchecked box hides the register fields and shows the login label.
        updateRegisterModeUI();

        Button google_sign_in_button = (Button) findViewById(R.id.google_sign_in_button);
        google_sign_in_button.setOnClickListener(v -> signInGoogle());

        Button reset_password_button = (Button) findViewById(R.id.reset_password_button);
        reset_password_button.setOnClickListener(v -> startActivity(newResetPasswordIntent(this)));

        CheckBox dont_ask_again_check_box = (CheckBox) findViewById(R.id.dont_ask_again_check_box);
        dont_ask_again_check_box.setChecked(Settings.get(this).isDontAskLoginAgain());
        // The choice is saved to Settings at once on each toggle.
        dont_ask_again_check_box.setOnCheckedChangeListener((buttonView, isChecked) ->
                Settings.get(this).setDontAskLoginAgain(isChecked));
    }

    /**
     * Without a fragment SingleFragmentActivity ignores back, so the login form closes itself.
     */
    @Override
    public void onBackPressed() {
        if (Utils.isNull(getCurrentFragment())) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void updateRegisterModeUI() {
        register_frame.setVisibility(register_check_box.isChecked() ? View.VISIBLE : View.GONE);
        login_button.setText(register_check_box.isChecked() ? R.string.register_action : R.string.login_action);
    }

    /**
     * A template with the fields every operation sends; the password goes as its MD5 hash.
     */
    private User createUserTemplate() {
        User userTemplate = new User();
        // Only the e-mail is trimmed; the password is hashed as typed, so "pass " and "pass" give
        // different hashes.
        userTemplate.setEmail(email_text.getText().toString().trim());
        userTemplate.setPassword(Md5Utils.convertPassMd5(password_text.getText().toString()));
        userTemplate.setAddInfo(UserAddInfoHelper.getInitUserAddInfo(this));
        // The locale goes as Locale.toString(), for example en_US.
        userTemplate.setLocale(Locale.getDefault().toString());
        return userTemplate;
    }

    private boolean checkEmailAndPassword() {
        // Checks the untrimmed text, but blank-only input is rejected, so an e-mail made only of
        // spaces never reaches the template.
        if (StringUtils.isNullOrBlank(email_text.getText().toString())) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.email_blank, this);
            return false;
        }
        if (StringUtils.isNullOrBlank(password_text.getText().toString())) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.password_blank, this);
            return false;
        }
        return true;
    }

    private void login() {
        if (!checkEmailAndPassword()) {
            return;
        }
        User userTemplate = createUserTemplate();
        // Saved before the request, so the e-mail is prefilled next time even if login fails.
        Settings.get(this).setPhotoTrackerLoginEmail(userTemplate.getEmail());
        new UserOperation(userTemplate, this, this, new LoginCompleted()).login();
    }

    private void register() {
        if (!checkEmailAndPassword()) {
            return;
        }
        // Registration also needs a name; the full name may stay blank.
        if (StringUtils.isNullOrBlank(name_text.getText().toString())) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.name_blank, this);
            return;
        }
        User userTemplate = createUserTemplate();
        userTemplate.setName(name_text.getText().toString().trim());
        userTemplate.setFullName(full_name_text.getText().toString().trim());
        // Saved before the request, so a failed registration keeps its fields for the next visit.
        Settings.get(this).setPhotoTrackerRegisterEmail(userTemplate.getEmail());
        Settings.get(this).setPhotoTrackerRegisterName(userTemplate.getName());
        Settings.get(this).setPhotoTrackerRegisterFullName(userTemplate.getFullName());
        new UserOperation(userTemplate, this, this, new LoginCompleted()).register();
    }

    private void signInGoogle() {
        // DEFAULT_SIGN_IN asks for the user ID and basic profile; requestEmail adds the e-mail
        // address.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        try {
            // Reports an error instead of crashing when no activity can handle the sign-in intent.
            startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
        } catch (ActivityNotFoundException e) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.google_sign_in_failed, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in, or a result for another request code, returns silently.
        if (requestCode != REQUEST_GOOGLE_SIGN_IN || resultCode != Activity.RESULT_OK) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (!task.isSuccessful()) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.google_sign_in_failed, this);
            return;
        }
        GoogleSignInAccount account = task.getResult();
        // The Google template has no plain e-mail or password; the display name fills both name
        // and full name.
        User userTemplate = new User();
        userTemplate.setGoogleId(account.getId());
        userTemplate.setGoogleEmail(account.getEmail());
        userTemplate.setName(account.getDisplayName());
        userTemplate.setFullName(account.getDisplayName());
        userTemplate.setAddInfo(UserAddInfoHelper.getInitUserAddInfo(this));
        userTemplate.setLocale(Locale.getDefault().toString());
        new UserOperation(userTemplate, this, this, new LoginCompleted()).loginOrRegisterGoogle();
    }

    /**
     * A returned user is signed in. A registration answered without a user waits for the e-mail
     * confirmation, and the screen stays open.
     */
    private class LoginCompleted implements OnUserOperationCompleted {
        @Override
        public void onTaskCompleted(User user) {
            // Skips the result once the screen is finishing, so nothing is shown or saved on a
            // closing screen.
            if (isFinishing()) {
                return;
            }
            if (Utils.isNull(user)) {
                MessageUtils.showMessageBox(R.string.register_finish_title, R.string.register_finish_message,
                        R.mipmap.ic_ok_gray, LoginActivity.this);
                return;
            }
            // The user is stored before the result is set and the screen finishes.
            CurrentUser.get(LoginActivity.this).saveCurrentUser(user);
            Intent data = new Intent();
            data.putExtra(NEED_RUN_SYNC_PROCESS, true);
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        @Override
        public void onTaskFailed(String errorDescription) {
            if (isFinishing()) {
                return;
            }
            // Shows the backend's error text as given, with the error icon.
            MessageUtils.showMessageBox(getString(R.string.app_error_title), errorDescription,
                    R.mipmap.ic_error, LoginActivity.this);
        }
    }
}
