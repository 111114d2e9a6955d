/*
 * Opens a user profile fragment for one user UUID, supplied either by the intent factories or by
 * an ACTION_VIEW link with a user_uuid query parameter. The link is parsed into the same
 * EXTRA_USER_UUID extra at the start of onCreate, before super.onCreate, so createFragment reads a
 * single key in both cases. Activity results are passed on through the base class.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.fragment.UserInfoFragment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserInfoActivity extends SingleFragmentActivity {

    private static final String TAG = "UserInfoActivity";

    /**
     * The extra key is public, so other code can read or set the user UUID directly on an intent.
     */
    public static final  String EXTRA_USER_UUID = "UserInfoFragment.userUUID";

    public static Intent newIntent(UUID userUUID, Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra(UserInfoActivity.EXTRA_USER_UUID, userUUID);

        return intent;
    }

    public static Intent newIntent(User user, Context context) {
        // The user must be non-null, because getUUID is called without a check.
        return newIntent(user.getUUID(), context);
    }

    /**
     * Accepts only ACTION_VIEW intents with data. A blank or missing user_uuid leaves the intent
     * unchanged, and a value that is not a UUID is logged and ignored.
     */
    private void processDeepLinkingIntent() {
        if (Utils.isNull(getIntent())) {
            return;
        }

        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            if (!Utils.isNull(getIntent().getData())) {
                try {
                    String user_uuid = getIntent().getData().getQueryParameter("user_uuid");
                    if (StringUtils.isNullOrBlank(user_uuid)) {
                        return;
                    }

                    getIntent().putExtra(EXTRA_USER_UUID, UUID.fromString(user_uuid));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
            }
        }
    }

    @Override
    protected Fragment createFragment() {
        // This is null when neither a factory nor a valid link supplied the UUID.
        UUID userUUID = (UUID) getIntent().getSerializableExtra(EXTRA_USER_UUID);
        return UserInfoFragment.newInstance(userUUID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SingleFragmentActivity forwards the result to the current fragment
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Parsing the link first ensures the extra exists before the base class setup runs.
        processDeepLinkingIntent();

        super.onCreate(savedInstanceState);
    }

}
