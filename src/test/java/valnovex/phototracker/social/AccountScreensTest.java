/*
 * Runs the account screens (login and registration, Google sign-in, password reset and change, the
 * start screen's login prompt, profile edit, account deletion, hidden online users) against a
 * BackendStandIn hosted by a StandInServer started once for the class. Screens are driven with
 * SocialTestSupport's helpers: type and click act on views, await polls a condition, dialogMessage
 * and confirmDialog read and confirm the latest dialog, and signIn gives a test a logged-in
 * account. Each outcome is checked on up to three sides: the screen's result intent, the locally
 * stored CurrentUser, and the backend, queried through UserOperation or PhotoTrackerBackend. The
 * current user is logged off after every test.
 */
package valnovex.phototracker.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.social.SocialTestSupport.await;
import static valnovex.phototracker.social.SocialTestSupport.click;
import static valnovex.phototracker.social.SocialTestSupport.confirmDialog;
import static valnovex.phototracker.social.SocialTestSupport.dialogMessage;
import static valnovex.phototracker.social.SocialTestSupport.signIn;
import static valnovex.phototracker.social.SocialTestSupport.type;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import standin.BackendStandIn;
import standin.StandInServer;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.ChangePasswordActivity;
import valnovex.phototracker.activity.HiddenOnlineUsersListActivity;
import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.PhotoTrackerBackend;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.fragment.ResetPasswordFragment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.Md5Utils;

/**
 * Jobs 33 to 38 and 40 through their screens: login from the start screen, registration, Google sign-in, privacy
 * policy and terms, password reset and change, account deletion, profile edit, hidden online users.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Shared by all tests in the class; its requests list lets a test count the calls the app
     * made.
     */
    private static StandInServer standIn;
    /**
     * Kept so tests can read what the backend recorded, such as passwordResets.
     */
    private static BackendStandIn backend;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        backend = new BackendStandIn();
        // One backend instance serves the whole class, so each test uses different user names.
        standIn = StandInServer.start().host(StandInServer.BACKEND, backend);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.close();
    }

    @After
    public void logOff() {
        // Local sign-in otherwise carries over to the next test; logging off gives each test a
        // signed-out start.
        CurrentUser.get(context).logOffUser();
    }

    @Test
    public void registerThenLogInOnTheLoginScreenReturnsOkWithTheSyncRequest() throws Exception {
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(context)).setup()) {
            LoginActivity login = c.get();
            // The register check box switches the screen to registration, which also needs the two
            // name fields.
            click(login, R.id.register_check_box);
            type(login, R.id.email_text, "hanna@users.example");
            type(login, R.id.password_text, "lake");
            type(login, R.id.name_text, "hanna");
            type(login, R.id.full_name_text, "Hanna Berg");
            click(login, R.id.login_button);
            // Login runs asynchronously; the screen finishing marks that it completed.
            await(login::isFinishing);
            assertSignedInWithSyncRequest(login);
            User registered = CurrentUser.get(context).getCurrentUser();
            assertEquals("Hanna Berg", registered.getFullName());
            // The stored password is Md5Utils' conversion of the typed one, not the typed text.
            assertEquals(Md5Utils.convertPassMd5("lake"), registered.getPassword());
        }
        // Logged off so the second screen starts signed out and the same account has to log in
        // again.
        CurrentUser.get(context).logOffUser();

        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(context)).setup()) {
            LoginActivity login = c.get();
            type(login, R.id.email_text, "hanna@users.example");
            // a wrong password is refused by the backend: the screen stays, nobody is signed in
            type(login, R.id.password_text, "sea");
            click(login, R.id.login_button);
            // String.valueOf turns a missing dialog's null into "null", so the condition can be
            // polled before any dialog exists.
            await(() -> String.valueOf(dialogMessage()).contains("Wrong user e-mail or password"));
            assertFalse(login.isFinishing());
            assertNull(CurrentUser.get(context).getCurrentUser());
            // Dismissed so the next dialogMessage read does not return this error.
            ShadowDialog.getLatestDialog().dismiss();

            type(login, R.id.password_text, "lake");
            click(login, R.id.login_button);
            await(login::isFinishing);
            assertSignedInWithSyncRequest(login);
            assertEquals("hanna@users.example", CurrentUser.get(context).getCurrentUser().getEmail());
        }
    }

    @Test
    public void googleSignInLogsInThroughTheBackendAndDontAskAgainIsKept() throws Exception {
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(context)).setup()) {
            LoginActivity login = c.get();
            click(login, R.id.dont_ask_again_check_box);
            // The check box writes the setting at once; clicking it again at the end clears it.
            assertTrue(Settings.get(context).isDontAskLoginAgain());

            click(login, R.id.google_sign_in_button);
            // The Google button starts the sign-in activity for a result, which the test answers
            // itself below.
            ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
            // the sign-in service answers with the account
            Intent account = new Intent()
                    .putExtra("googleSignInAccount", GoogleSignInAccount.zaa("g-1001", null, "ida@gmail.example", "Ida Lund",
                            "Ida", "Lund", null, 0L, "g-1001", new HashSet<>()))
                    .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
            // Returning the result against the original intent routes it to the activity's result
            // handling, which then logs in through the backend.
            shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, account);
            await(login::isFinishing);
            assertSignedInWithSyncRequest(login);
            User user = CurrentUser.get(context).getCurrentUser();
            // The Google id and full name match the account sent back, so the user was built from
            // it.
            assertEquals("g-1001", user.getGoogleId());
            assertEquals("Ida Lund", user.getFullName());
            click(login, R.id.dont_ask_again_check_box);
            assertFalse(Settings.get(context).isDontAskLoginAgain());
        }
    }

    @Test
    public void forgottenPasswordIsResetFromTheLoginScreen() throws Exception {
        signIn("jon", context);
        CurrentUser.get(context).logOffUser();
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newIntent(context)).setup()) {
            click(c.get(), R.id.reset_password_button);
            // The reset button opens another LoginActivity whose intent selects
            // ResetPasswordFragment.
            Intent reset = shadowOf(c.get()).getNextStartedActivity();
            try (ActivityController<LoginActivity> r = Robolectric.buildActivity(LoginActivity.class, reset).setup()) {
                LoginActivity resetScreen = r.get();
                assertTrue(resetScreen.getCurrentFragment() instanceof ResetPasswordFragment);
                type(resetScreen, R.id.email_text, "jon@users.example");
                click(resetScreen, R.id.reset_password_button);
                // The success message names the e-mail, so the expected text is formatted the same
                // way.
                String sent = context.getString(R.string.backend_reset_password_finish_message, "jon@users.example");
                await(() -> sent.equals(dialogMessage()));
            }
        }
        // the backend mailed a reset link; until it is followed the password stays
        assertEquals("jon@users.example", backend.passwordResets.get(0));
        // The old password still logs in, since the reset only sent a link.
        assertEquals("jon@users.example", userOperation(credentials("jon", "secret of jon"), "login").getEmail());
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheRepeatThenTheBackendTakesTheNewOne() throws Exception {
        signIn("kim", context);
        try (ActivityController<ChangePasswordActivity> c = Robolectric.buildActivity(ChangePasswordActivity.class,
                ChangePasswordActivity.newIntent(context)).setup()) {
            ChangePasswordActivity screen = c.get();
            // Request count before the two refused attempts, compared after them.
            int requests = standIn.requests.size();
            type(screen, R.id.old_password_text, "wrong");
            type(screen, R.id.new_password_text, "forest");
            type(screen, R.id.confirm_password_text, "forest");
            click(screen, R.id.change_password_button);
            // Read without await: a wrong old password is refused on the screen itself.
            assertEquals(context.getString(R.string.wrong_password), dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();

            type(screen, R.id.old_password_text, "secret of kim");
            // "forrest" differs from the new password "forest", so the repeat check fails.
            type(screen, R.id.confirm_password_text, "forrest");
            click(screen, R.id.change_password_button);
            assertEquals(context.getString(R.string.passwords_do_not_match), dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals("nothing sent while the input is refused", requests, standIn.requests.size());

            // With the repeat matching, the change goes to the backend and the screen closes when
            // it succeeds.
            type(screen, R.id.confirm_password_text, "forest");
            click(screen, R.id.change_password_button);
            await(screen::isFinishing);
        }
        // The local user now stores the converted new password.
        assertEquals(Md5Utils.convertPassMd5("forest"), CurrentUser.get(context).getCurrentUser().getPassword());
        assertEquals("kim@users.example", userOperation(credentials("kim", "forest"), "login").getEmail());
        // The old password no longer logs in; userOperation gives null on failure.
        assertNull(userOperation(credentials("kim", "secret of kim"), "login"));
    }

    @Test
    public void ownProfileEditsTheNameOnTheBackend() throws Exception {
        User me = signIn("lea", context);
        try (ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(me, context)).setup()) {
            UserInfoActivity profile = c.get();
            // Before the edit the profile shows the name as "LEA".
            assertEquals("LEA", ((TextView) profile.findViewById(R.id.full_name_text)).getText().toString());
            click(profile, R.id.full_name_edit_button);
            Dialog input = ShadowDialog.getLatestDialog();
            ((TextView) input.findViewById(R.id.input_text)).setText("Lea Sund");
            // Confirms the input dialog; the new name shows on the screen at once.
            confirmDialog();
            assertEquals("Lea Sund", ((TextView) profile.findViewById(R.id.full_name_text)).getText().toString());
            // The backend update is asynchronous, so the name on the server is polled until it
            // matches.
            await(() -> "Lea Sund".equals(fullNameOnServer(me)));
        }
    }

    private String fullNameOnServer(User user) {
        try {
            // Any exception from getUser is rethrown as AssertionError, so the call fits in the
            // await lambda and fails the test.
            return PhotoTrackerBackend.getUser(user.getUUID(), context).getFullName();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theStartScreenAsksToLogInAndACancelledLoginLeadsToThePrivacyPolicyAndTerms() throws Exception {
        CurrentUser.get(context).logOffUser();
        // The three flags are reset so the start screen asks for login and for both approvals.
        Settings.get(context).setDontAskLoginAgain(false);
        Settings.get(context).setPrivacyPolicyApproved(false);
        Settings.get(context).setTermsOfServiceApproved(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        try (ActivityController<StartScreenActivity> c = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The start screen opens the login screen for a result with request code 10.
            ShadowActivity.IntentForResult login = shadowOf(c.get()).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals(10, login.requestCode);

            // Cancelling the login leads on to the privacy policy and terms dialogs.
            shadowOf(c.get()).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
            // Presses the positive button on every showing platform AlertDialog, so both approvals
            // are given whatever their order.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
                    ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Settings.get(context).isPrivacyPolicyApproved());
            assertTrue(Settings.get(context).isTermsOfServiceApproved());

            // and the login screen can be opened again
            c.get().findViewById(R.id.avatar_image_frame).performClick();
            // Once both approvals are stored, the avatar frame opens the login screen again.
            assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }

    @Test
    public void deletingTheOwnAccountNeedsThePasswordAndEndsItOnTheBackend() throws Exception {
        User me = signIn("max", context);
        try (ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(me, context)).setup()) {
            UserInfoActivity profile = c.get();
            // clickMenuItem returns true only when the options menu has the item and handled it.
            assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_delete_current_user));
            // The first dialog confirms the deletion; the second asks for the password.
            confirmDialog();
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input_text)).setText("secret of max");
            confirmDialog();
            await(profile::isFinishing);
            // The result intent carries the deleted user's UUID under this key.
            assertEquals(me.getUUID(), shadowOf(profile).getResultIntent().getSerializableExtra("UserInfoFragment.userUUID.toRemove"));
        }
        // Deletion also signs out locally, and the backend no longer accepts the account's login.
        assertNull(CurrentUser.get(context).getCurrentUser());
        assertNull(userOperation(credentials("max", "secret of max"), "login"));
    }

    @Test
    public void thePasswordAskedForDeletingTheAccountIsTypedHidden() throws Exception {
        User me = signIn("kai", context);
        try (ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(me, context)).setup()) {
            assertTrue(shadowOf(c.get()).clickMenuItem(R.id.menu_delete_current_user));
            confirmDialog();
            TextView password = ShadowDialog.getLatestDialog().findViewById(R.id.input_text);
            // PasswordTransformationMethod masks the typed characters.
            assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void aHiddenOnlineUserIsShownAgainFromTheHiddenUsersList() throws Exception {
        User ola = signIn("ola", context);
        // Ola only supplies a UUID to hide; pia's record, with that UUID in its hidden list, is
        // then saved as the current user.
        User me = signIn("pia", context);
        me.addHideOnlineUser(ola.getUUID());
        CurrentUser.get(context).saveCurrentUser(me);
        try (ActivityController<HiddenOnlineUsersListActivity> c = Robolectric.buildActivity(HiddenOnlineUsersListActivity.class,
                HiddenOnlineUsersListActivity.newIntent(context)).setup()) {
            RecyclerView list = c.get().findViewById(R.id.restore_hide_tracks_recycler_view);
            // The list fills asynchronously, so it is polled until its one row exists.
            await(() -> list.getChildCount() == 1);
            assertEquals("OLA", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_user_text_view)).getText().toString());
            list.getChildAt(0).findViewById(R.id.list_item_restore_button).performClick();
            // Restoring removes the row; the adapter count is polled because the change is
            // asynchronous.
            await(() -> list.getAdapter().getItemCount() == 0);
        }
        // The saved current user no longer hides anyone.
        assertTrue(CurrentUser.get(context).getCurrentUser().getHideOnlineUsers().isEmpty());
    }

    private void assertSignedInWithSyncRequest(Activity login) {
        ShadowActivity shadow = shadowOf(login);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Each successful login test expects RESULT_OK and a result carrying
        // NEED_RUN_SYNC_PROCESS.
        assertTrue(shadow.getResultIntent().hasExtra("NEED_RUN_SYNC_PROCESS"));
    }

    private static User credentials(String name, String password) {
        // A template holding only the e-mail "<name>@users.example" and the converted password,
        // the pair a login checks.
        User template = new User();
        template.setEmail(name + "@users.example");
        template.setPassword(Md5Utils.convertPassMd5(password));
        return template;
    }

    /** The user a UserOperation returns, or null when it fails. */
    private User userOperation(User template, String operation) throws Exception {
        // Holds the returned User or the error String; both are non-null, so await can tell the
        // call has finished.
        AtomicReference<Object> result = new AtomicReference<>();
        UserOperation userOperation = new UserOperation(template, context, null, new OnUserOperationCompleted() {
            @Override public void onTaskCompleted(User user) { result.set(user); }
            @Override public void onTaskFailed(String error) { result.set(error); }
        });
        // Reflection calls the public no-argument method named by operation, such as "login"; an
        // unknown name throws NoSuchMethodException.
        UserOperation.class.getMethod(operation).invoke(userOperation);
        await(() -> result.get() != null);
        // An error String maps to null, so callers check a refused login with assertNull.
        return result.get() instanceof User ? (User) result.get() : null;
    }
}
