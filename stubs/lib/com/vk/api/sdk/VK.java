// Stand-in for the VK SDK (com.vk.api.sdk; not served by any registry): only the members the app calls.
package com.vk.api.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry of the SDK. Sign-in is a plain stand-in: there is no VK app or account here, so a login always
 * ends as Failed. API calls use the access token the SDK keeps in its own preferences (none until a
 * sign-in stored one); an authorization error clears it and calls the token-expired handlers.
 */
public class VK {
    private static final String API_VERSION = "5.131";
    private static final String PREFERENCES = "vk_sdk";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final List<VKTokenExpiredHandler> TOKEN_EXPIRED_HANDLERS = new ArrayList<>();

    private static Context sContext;
    private static VKApiManager sApiManager;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
        sApiManager = new VKApiManager(sContext);
    }

    public static void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        TOKEN_EXPIRED_HANDLERS.add(handler);
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    public static ActivityResultLauncher<Collection<VKScope>> login(ComponentActivity activity,
                                                                     final ActivityResultCallback<VKAuthenticationResult> callback) {
        return new ActivityResultLauncher<Collection<VKScope>>() {
            @Override
            public void launch(Collection<VKScope> scopes, ActivityOptionsCompat options) {
                callback.onActivityResult(new VKAuthenticationResult.Failed());
            }

            @Override
            public void unregister() {
            }

            @Override
            public ActivityResultContract<Collection<VKScope>, ?> getContract() {
                return new ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
                    @Override
                    public Intent createIntent(Context context, Collection<VKScope> input) {
                        return new Intent();
                    }

                    @Override
                    public VKAuthenticationResult parseResult(int resultCode, Intent intent) {
                        return new VKAuthenticationResult.Failed();
                    }
                };
            }
        };
    }

    /**
     * Runs the command on a background thread; the callback is called on the main thread.
     */
    public static <T> void execute(final ApiCommand<T> command, final VKApiCallback<T> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                final T result = command.execute(sApiManager);
                handler.post(() -> callback.success(result));
            } catch (final Exception e) {
                handler.post(() -> callback.fail(e));
            }
        });
    }

    static String getAccessToken() {
        return getPreferences().getString(KEY_ACCESS_TOKEN, null);
    }

    static void onTokenExpired() {
        getPreferences().edit().remove(KEY_ACCESS_TOKEN).apply();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (VKTokenExpiredHandler handler : TOKEN_EXPIRED_HANDLERS) handler.onTokenExpired();
        });
    }

    private static SharedPreferences getPreferences() {
        return sContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
