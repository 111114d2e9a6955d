/*
 * Keeps one shared login helper for VK authorization. init registers a login launcher with an
 * activity and stores the caller's callback. launch then starts the login screen, requesting the
 * photos and offline scopes. A successful result passes the access token string to onLogin, and a
 * failed one calls onLoginFailed. init must run before launch, or launch does nothing.
 */
package valnovex.phototracker.vk;

import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.util.Collection;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class VKRunAuth {
    private final static String TAG = "VKRunAuth";

    /**
     * Created lazily on the first get() and kept for the life of the process.
     */
    private static VKRunAuth mVKRunAuth;

    public interface onCallback {
        void onLogin(String token);
        void onLoginFailed();
    }

    private ActivityResultLauncher<Collection<VKScope>> mAuthLauncher;

    private VKRunAuth() {
    }

    public static VKRunAuth get() {
        if (Utils.isNull(mVKRunAuth)) {
            mVKRunAuth = new VKRunAuth();
        }
        return mVKRunAuth;
    }

    public void init(ComponentActivity activity, final onCallback callback) {
        // Each call replaces the stored launcher, so launch uses the activity and callback from
        // the most recent init.
        mAuthLauncher = VK.login(activity,
                new ActivityResultCallback<VKAuthenticationResult>() {
                    @Override
                    public void onActivityResult(VKAuthenticationResult result) {
                        // A result that is neither Success nor Failed triggers neither callback.
                        if (result instanceof VKAuthenticationResult.Success) {
                            VKAccessToken vkaccessToken = ((VKAuthenticationResult.Success)result).getToken();
                            callback.onLogin(vkaccessToken.getAccessToken());
                        } else if (result instanceof VKAuthenticationResult.Failed) {
                            callback.onLoginFailed();
                        }
                    }
                }
        );
    }

    public void launch() {
        try {
            // Without a prior init there is no launcher, and the call returns silently.
            if (Utils.isNull(mAuthLauncher)) {
                return;
            }

            mAuthLauncher.launch(ListUtils.createObjectList(
                    VKScope.PHOTOS,
                    VKScope.OFFLINE
            ));
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so the caller gets no callback for a launch
            // that threw.
            Log.e(TAG, "launch: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

}
