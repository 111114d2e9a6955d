package valnovex.phototracker.social;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowDialog;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAddInfoHelper;
import valnovex.phototracker.utils.Md5Utils;

/** Accounts on the backend stand-in, waiting for background work, and the app's dialogs. */
final class SocialTestSupport {
    private SocialTestSupport() { }

    /** Registers name@users.example (password "secret of name") on the backend as the login
     * screen does, and signs it in. */
    static User signIn(String name, Context context) throws Exception {
        User template = new User();
        template.setEmail(name + "@users.example");
        template.setPassword(Md5Utils.convertPassMd5("secret of " + name));
        template.setName(name);
        template.setFullName(name.toUpperCase());
        template.setLocale("en");
        template.setAddInfo(UserAddInfoHelper.getInitUserAddInfo(context));
        AtomicReference<Object> result = new AtomicReference<>();
        new UserOperation(template, context, null, new OnUserOperationCompleted() {
            @Override public void onTaskCompleted(User user) { result.set(user); }
            @Override public void onTaskFailed(String error) { result.set(error); }
        }).register();
        await(() -> result.get() != null);
        if (!(result.get() instanceof User)) fail(String.valueOf(result.get()));
        User user = (User) result.get();
        CurrentUser.get(context).saveCurrentUser(user);
        return user;
    }

    /** Runs the main looper until the condition holds (tasks post their results there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    static void type(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a pull on the list does: runs the refresh listener the screen set on the layout. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The message of the dialog shown last (the busy spinner aside), or null when none is showing. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses the OK button of the dialog shown last. */
    static void confirmDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
