/*
 * Shared helpers for the place tests: a polling wait that runs the Robolectric main looper,
 * account registration through UserOperation, signing in through CurrentUser, and a friendship
 * asked for and accepted through FriendOperationTask. Each asynchronous helper stores its callback
 * outcome in an AtomicReference, blocks in await until the value is set, and then fails the test
 * on an error. befriend switches the signed-in user twice and returns with b signed in.
 */
package valnovex.phototracker.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import valnovex.phototracker.backend.FriendOperationTask;
import valnovex.phototracker.backend.OnFriendOperationCompleted;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAddInfoHelper;
import valnovex.phototracker.utils.Md5Utils;

/** Waiting for background work, the app's popup menus (MenuPopupHelper) and accounts on the backend stand-in. */
final class PlacesTestSupport {
    private PlacesTestSupport() { }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // A 15000 ms deadline, so a condition that never holds ends in an AssertionError from fail
        // rather than a hung test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before each check delivers results already posted to the main looper; between
            // checks the loop sleeps 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Registers name@users.example on the backend stand-in (not signed in yet), as the login screen does. */
    static User register(String name, Context context) throws Exception {
        User template = new User();
        template.setEmail(name + "@users.example");
        // The password is set already hashed by Md5Utils.
        template.setPassword(Md5Utils.convertPassMd5("secret of " + name));
        template.setName(name);
        template.setLocale("en");
        template.setAddInfo(UserAddInfoHelper.getInitUserAddInfo(context));
        // Object because the callback delivers either a User or an error string; an error reported
        // as null would leave await running until its timeout.
        AtomicReference<Object> result = new AtomicReference<>();
        new UserOperation(template, context, null, new OnUserOperationCompleted() {
            @Override public void onTaskCompleted(User user) { result.set(user); }
            @Override public void onTaskFailed(String error) { result.set(error); }
        }).register();
        await(() -> result.get() != null);
        // Any result that is not a User is the error text, and fail reports it.
        if (!(result.get() instanceof User)) fail(String.valueOf(result.get()));
        return (User) result.get();
    }

    /** Signs the user in on this device, as the login screen does. */
    static void use(User user, Context context) {
        CurrentUser.get(context).saveCurrentUser(user);
    }

    /** a asks, b accepts. */
    static void befriend(User a, User b, Context context) throws Exception {
        // Each step needs its own user signed in, so a sends the request and b accepts it; b stays
        // the current user afterwards.
        use(a, context);
        friendOperation(b.getUUID(), FriendOperationTask.Modes.FRIEND_ADD, context);
        use(b, context);
        friendOperation(a.getUUID(), FriendOperationTask.Modes.FRIEND_ACCEPT, context);
    }

    private static void friendOperation(UUID friend, FriendOperationTask.Modes mode, Context context) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        new FriendOperationTask(friend, mode, context, new OnFriendOperationCompleted() {
            // Success is recorded as the empty string so that null still means no answer yet; the
            // assertEquals below then fails with the error text on failure.
            @Override public void onTaskCompleted() { result.set(""); }
            @Override public void onTaskFailed(String error) { result.set(error); }
        }).executeAsync();
        await(() -> result.get() != null);
        assertEquals("", result.get());
    }
}
