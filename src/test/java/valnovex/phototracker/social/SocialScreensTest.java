/*
 * Drives the app's social screens under Robolectric against a backend that StandInServer serves
 * with BackendStandIn, started once for the class and closed after it. Each test registers its
 * users through SocialTestSupport.signIn, which saves every registered user as the current one, so
 * the user signed in last acts first. A test then switches the current user with
 * CurrentUser.saveCurrentUser to see the other side. Waits go through SocialTestSupport.await,
 * which idles the main looper until a condition holds. After every test the current user is logged
 * off, so one test's sign-in is not current in the next.
 */
package valnovex.phototracker.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.social.SocialTestSupport.await;
import static valnovex.phototracker.social.SocialTestSupport.click;
import static valnovex.phototracker.social.SocialTestSupport.confirmDialog;
import static valnovex.phototracker.social.SocialTestSupport.dialogMessage;
import static valnovex.phototracker.social.SocialTestSupport.pullToRefresh;
import static valnovex.phototracker.social.SocialTestSupport.signIn;
import static valnovex.phototracker.social.SocialTestSupport.type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import standin.BackendStandIn;
import standin.StandInServer;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.FriendMessagesActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.NotificationListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.backend.PhotoTrackerBackend;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.UsersFragment;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.service.MyOnlineLocationService;

/** Jobs 38, 39, 41, 42 and 45 through their screens, two users on the backend stand-in; sharing my online location. */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
    private static StandInServer standIn;
    /**
     * The Robolectric application, passed to the database helpers, CurrentUser and the intent
     * factories.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandInServer.start().host(StandInServer.BACKEND, new BackendStandIn());
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.close();
    }

    @After
    public void logOff() {
        // Needed because signIn leaves the last registered user saved as current, and the next
        // test would otherwise start already signed in as that user.
        CurrentUser.get(context).logOffUser();
    }

    @Test
    public void aMessageSentInTheConversationShowsInTheOtherUsersConversationAfterSync() throws Exception {
        User nils = signIn("nils", context);
        // After both sign-ins the second user is current, so the conversation below is written by
        // the second user to the first, whose UUID goes into the intent.
        User mira = signIn("mira", context);
        try (ActivityController<MessageListActivity> c = Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.newIntent(nils.getUUID(), context)).setup()) {
            Activity conversation = c.get();
            // type sets the text directly and click performs the click and then idles the main
            // looper, so the send starts before the wait below.
            type(conversation, R.id.message_text, "See you at the lake");
            click(conversation, R.id.send_button);
            RecyclerView list = conversation.findViewById(R.id.message_recycler_view);
            // the sent message comes back with the download that follows the send
            await(() -> list.getAdapter().getItemCount() == 1);
            // The input box is emptied once the message has been sent.
            assertEquals("", ((TextView) conversation.findViewById(R.id.message_text)).getText().toString());
        }

        // nils on his own device: nothing of the conversation stored there
        for (Message message : MessageDbHelper.get(context).getMessages(mira.getUUID())) MessageDbHelper.get(context).delete(message);
        // Switches to the first user without signing in again; with that user's stored messages of
        // this conversation deleted above, the row that appears can only come from the backend
        // download.
        CurrentUser.get(context).saveCurrentUser(nils);
        try (ActivityController<MessageListActivity> c = Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.newIntent(mira.getUUID(), context)).setup()) {
            Activity conversation = c.get();
            RecyclerView list = conversation.findViewById(R.id.message_recycler_view);
            // Waits on laid-out children rather than the adapter count, because the assertions
            // read views of child 0 and would fail on a list that has data but no rows yet.
            await(() -> list.getChildCount() == 1);
            assertEquals("See you at the lake", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_message_text_view)).getText().toString());
            // signIn sets the full name to the upper-cased login name, so "MIRA" shows the row
            // carries the sender's full name, not the login name.
            assertEquals("MIRA", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_username_text_view)).getText().toString());
            // reading it marks it read, and the message list that opened the conversation is told
            assertEquals(Integer.valueOf(DbSchema.NOT_NEW), MessageDbHelper.get(context).getMessages(nils.getUUID(), mira.getUUID()).get(0).getNew());
            assertEquals(Activity.RESULT_OK, shadowOf(conversation).getResultCode());
        }
    }

    @Test
    public void aFriendRequestFromTheProfileShowsAsANotificationThatOpensTheRequestsTab() throws Exception {
        User olga = signIn("olga", context);
        // The second user is current, so the profile opened below is the first user's and the
        // friend request goes from the second user to the first.
        User per = signIn("per", context);
        try (ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(olga, context)).setup()) {
            // clickMenuItem is asserted true so the test stops at once if the activity does not
            // handle the add-friend item.
            assertTrue(shadowOf(c.get()).clickMenuItem(R.id.menu_add_friend));
            // confirmDialog casts the latest dialog to AlertDialog and presses OK, so a question
            // dialog must be showing after the menu click.
            confirmDialog();
            // dialogMessage ignores a ProgressDialog, so a busy spinner shown during the request
            // cannot end this wait; only the confirmation text can.
            await(() -> context.getString(R.string.add_friend_request_confirm_message).equals(dialogMessage()));
        }

        // Acts as the user who received the request.
        CurrentUser.get(context).saveCurrentUser(olga);
        Intent opened;
        try (ActivityController<NotificationListActivity> c = Robolectric.buildActivity(NotificationListActivity.class,
                NotificationListActivity.newIntent(context)).setup()) {
            Activity notifications = c.get();
            RecyclerView list = notifications.findViewById(R.id.recycler_view);
            // pullToRefresh calls the layout's refresh listener through reflection, so the refresh
            // runs exactly as the screen wired it, without a drag.
            pullToRefresh(notifications.findViewById(R.id.swipe_refresh_layout));
            SwipeRefreshLayout swipe = notifications.findViewById(R.id.swipe_refresh_layout);
            // Waiting for the refresh to finish as well as for a row keeps the test from reading a
            // list that is still being replaced.
            await(() -> list.getChildCount() > 0 && !swipe.isRefreshing());
            TextView text = list.getChildAt(0).findViewById(R.id.list_item_notification_text_view);
            // The notification text is formatted with the sender's full name, "PER" for the login
            // name "per".
            assertEquals(context.getString(R.string.notification_friend_request_string, "PER"), text.getText().toString());
            list.getChildAt(0).performClick();
            // The started intent is taken before the controller closes the notifications screen.
            opened = shadowOf(notifications).getNextStartedActivity();
        }
        assertEquals(UsersActivity.class.getName(), opened.getComponent().getClassName());

        // The users screen is built from the intent the notification started, so it gets the same
        // extras and must pick the requests tab from them.
        try (ActivityController<UsersActivity> c = Robolectric.buildActivity(UsersActivity.class, opened).setup()) {
            UsersActivity users = c.get();
            // Waits until the fragment tagged "f1" exists and has its view, since the requests
            // list is looked up inside that view.
            await(() -> users.getSupportFragmentManager().findFragmentByTag("f1") != null
                    && users.getSupportFragmentManager().findFragmentByTag("f1").getView() != null);
            assertEquals(UsersFragment.FRIEND_REQUESTS_TAB, ((TabLayout) users.findViewById(R.id.tab_layout)).getSelectedTabPosition());
            RecyclerView requests = users.getSupportFragmentManager().findFragmentByTag("f1").getView().findViewById(R.id.friends_recycler_view);
            await(() -> requests.getChildCount() == 1);
            assertEquals("PER", ((TextView) requests.getChildAt(0).findViewById(R.id.list_item_username_text_view)).getText().toString());

            // Accepting the request empties the requests list, and the sender then appears among
            // the locally stored friends.
            requests.getChildAt(0).findViewById(R.id.list_item_accept_button).performClick();
            await(() -> requests.getAdapter().getItemCount() == 0);
            List<User> friends = FriendDbHelper.get(context).getFriendUsers(true, Settings.SortModes.SORT_TIMESTAMP);
            assertTrue(User.isExist(friends, per));
        }

        // the new friend has a row among the conversations, which opens the conversation with him
        try (ActivityController<FriendMessagesActivity> c = Robolectric.buildActivity(FriendMessagesActivity.class,
                FriendMessagesActivity.newIntent(context)).setup()) {
            // The only conversation row is the new friend's; clicking its frame must start
            // MessageListActivity.
            RecyclerView conversations = c.get().findViewById(R.id.friends_recycler_view);
            await(() -> conversations.getChildCount() == 1);
            assertEquals("PER", ((TextView) conversations.getChildAt(0).findViewById(R.id.list_item_username_text_view)).getText().toString());
            conversations.getChildAt(0).findViewById(R.id.list_item_frame).performClick();
            Intent conversation = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(MessageListActivity.class.getName(), conversation.getComponent().getClassName());
        }
    }

    @Test
    public void aProfileNotStoredLocallyIsFetchedAndShown() throws Exception {
        User ivo = signIn("ivo", context);
        signIn("ute", context);
        // Deleting the local copy of the first user's profile forces the profile screen to fetch
        // it from the backend.
        UserDbHelper.get(context).delete(ivo);
        // not resumed: onResume's reload is left out, so only the fetch's own callback can draw the profile
        try (ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class,
                UserInfoActivity.newIntent(ivo.getUUID(), context)).create().start()) {
            TextView name = c.get().findViewById(R.id.name_text);
            // signIn sets the name "ivo" and the full name "IVO", so this waits for the name field
            // to carry the login name from the fetched profile.
            await(() -> "ivo".equals(name.getText().toString()));
            // The not-found frame stays hidden once the fetched profile is shown.
            assertEquals(android.view.View.GONE, c.get().findViewById(R.id.user_not_found_frame).getVisibility());
        }
    }

    @Test
    public void aCommentPostedOnTheCommentScreenReachesTheBackend() throws Exception {
        User rita = signIn("rita", context);
        // A track owned by the signed-in user with one point, stored locally and uploaded so the
        // backend holds the track the comment is posted on.
        Track track = new Track(UUID.randomUUID());
        track.setUserUUID(rita.getUUID());
        track.setStartTime(Calendar.getInstance().getTime());
        track.setEndTime(Calendar.getInstance().getTime());
        track.setComment("Ridge walk");
        track.setActive(DbSchema.ACTIVE);
        List<TrackLocation> points = new ArrayList<>();
        points.add(new TrackLocation(30.0, 60.0, 10.0));
        track.setTrackData(points);
        TrackDbHelper.get(context).insert(track);
        PhotoTrackerBackend.uploadTrack(track, rita, context);

        try (ActivityController<CommentListActivity> c = Robolectric.buildActivity(CommentListActivity.class,
                CommentListActivity.newIntent(track.getUUID(), context)).setup()) {
            Activity comments = c.get();
            type(comments, R.id.comment_text, "Nice view from the top");
            click(comments, R.id.send_button);
            // The synced flag on the locally stored comment marks it as accepted by the backend;
            // the row check follows because the list may redraw after that.
            await(() -> CommentDbHelper.get(context).getComments(track.getUUID()).stream().anyMatch(TrackComment::isSynced));
            RecyclerView list = comments.findViewById(R.id.comment_recycler_view);
            await(() -> list.getChildCount() == 1);
            assertEquals("Nice view from the top", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_comment_text_view)).getText().toString());
            assertEquals("", ((TextView) comments.findViewById(R.id.comment_text)).getText().toString());
            // The screen reports RESULT_OK to whoever opened it after a comment is posted.
            assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
        }
        // Reads the comments back from the backend itself, so the checks below do not rely on the
        // local database.
        List<TrackComment> onServer = PhotoTrackerBackend.getComments(null, track.getUUID(), 0, context);
        assertEquals(1, onServer.size());
        assertEquals("Nice view from the top", onServer.get(0).getComment());
        // The backend records the signed-in user as the comment's author.
        assertEquals(rita.getUUID(), onServer.get(0).getUser().getUUID());
    }

    @Test
    public void sharingMyLocationStartsEvenWhenTheBackendRefusesToClearTheOldOne() throws Exception {
        // signed in with an access token the backend does not know: clearing the old location is refused
        User eva = new User(UUID.randomUUID());
        eva.setAccessToken(UUID.randomUUID());
        eva.setEmail("eva@users.example");
        eva.setName("eva");
        // Saved as current without registering, so every backend call made with this access token
        // is refused.
        CurrentUser.get(context).saveCurrentUser(eva);
        // Starts the service with flags 0 and start id 1, as the system would on its first start.
        ServiceController<MyOnlineLocationService> c = Robolectric.buildService(MyOnlineLocationService.class).create().startCommand(0, 1);
        try {
            await(() -> shadowOf(c.get()).getLastForegroundNotification() != null);
            // The notification is still attached after the refused clear, so the service stayed in
            // the foreground.
            assertTrue(shadowOf(c.get()).isLastForegroundNotificationAttached());
        } finally {
            // Destroyed in finally so the service stops even when the wait times out.
            c.destroy();
        }
    }
}
