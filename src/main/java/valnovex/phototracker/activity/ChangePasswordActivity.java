/*
 * Lets the signed-in user replace their password. onCreate sets up the toolbar and the three
 * password fields, and the change button calls changePassword. It checks the old password, then
 * that the new one is not blank, then that both new entries match, stopping at the first failure
 * with a message box. Only after every check passes is the new hash set on the user and sent with
 * UserOperation.change. The callback then either saves the user and closes the screen, or restores
 * the old hash and shows the backend's error.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.Md5Utils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Changes the current user's password: the old one must match the stored MD5 hash, the new one
 * is typed twice. The new hash is sent with the user to the backend and saved locally once the
 * backend accepts it.
 */
public class ChangePasswordActivity extends BaseActivity {

    /**
     * Set once in onCreate and read by changePassword on each button press.
     */
    private EditText old_password_text;
    private EditText new_password_text;
    private EditText confirm_password_text;

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, ChangePasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar top_toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        setSupportActionBar(top_toolbar);
        // The navigation arrow closes the screen without changing anything.
        top_toolbar.setNavigationOnClickListener(v -> finish());
        if (!Utils.isNull(getSupportActionBar())) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(StringUtils.EMPTY_STRING);
        }

        old_password_text = (EditText) findViewById(R.id.old_password_text);
        new_password_text = (EditText) findViewById(R.id.new_password_text);
        confirm_password_text = (EditText) findViewById(R.id.confirm_password_text);

        Button change_password_button = (Button) findViewById(R.id.change_password_button);
        change_password_button.setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        // With no signed-in user there is nothing to change, so the screen just closes without a
        // message.
        final User user = CurrentUser.get(this).getCurrentUser();
        if (Utils.isNull(user)) {
            finish();
            return;
        }
        final String oldPassword = user.getPassword();
        // The typed old password is hashed with the same function as the stored one, so two hashes
        // are compared, never plain text.
        if (!Utils.isEquals(oldPassword, Md5Utils.convertPassMd5(old_password_text.getText().toString()))) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.wrong_password, this);
            return;
        }
        String newPassword = new_password_text.getText().toString();
        if (StringUtils.isNullOrBlank(newPassword)) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.password_blank, this);
            return;
        }
        // Compared exactly, with no trimming: "abc " and "abc" count as different.
        if (!newPassword.equals(confirm_password_text.getText().toString())) {
            MessageUtils.showMessageBox(R.string.app_error_title, R.string.passwords_do_not_match, this);
            return;
        }

        user.setPassword(Md5Utils.convertPassMd5(newPassword));
        new UserOperation(user, this, this, new OnUserOperationCompleted() {
            @Override
            public void onTaskCompleted(User result) {
                // Saves the local user holding the new hash, not the result passed in.
                CurrentUser.get(ChangePasswordActivity.this).saveCurrentUser(user);
                ToastUtils.showToastLong(R.string.password_changed, ChangePasswordActivity.this);
                finish();
            }

            @Override
            public void onTaskFailed(String errorDescription) {
                // The cached current user keeps its old password when the backend refuses.
                user.setPassword(oldPassword);
                // The old hash is restored before this check, so the user is reset even when the
                // screen is already finishing.
                if (isFinishing()) {
                    return;
                }
                MessageUtils.showMessageBox(getString(R.string.app_error_title), errorDescription,
                        R.mipmap.ic_error, ChangePasswordActivity.this);
            }
        }).change();
    }
}
