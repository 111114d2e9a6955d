/*
 * Runs the app's own backend tasks end to end under Robolectric against a server opened by
 * StandInServer that hosts one backend object for the whole class. Each test registers new
 * accounts through UserOperation, switches the logged-in account by saving it as the current user,
 * starts asynchronous tasks and waits in await until a callback has filled an atomic holder.
 * Accounts stay on the server between tests, so every test uses names of its own, while logOff
 * resets the session flags after each. Two-device scenarios share one local database, so rows of
 * the other account are deleted before switching.
 */
package valnovex.phototracker.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackendStandIn;
import standin.StandInServer;
import valnovex.phototracker.RequestBackendHelper;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.OnTaskMessagesFinished;
import valnovex.phototracker.others.UserAddInfoHelper;
import valnovex.phototracker.translate.OnTranslateCompleted;
import valnovex.phototracker.translate.TranslateTask;
import valnovex.phototracker.utils.Md5Utils;

/** Jobs 33, 35, 39, 41-47 and 5 against the backend and translation stand-ins, through the app's own tasks. */
@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {
    private static StandInServer standIn;
    /**
     * Static, so accounts, friendships and access flags set on it by one test remain for the later
     * ones; tests keep apart only through distinct e-mail names.
     */
    private static final BackendStandIn backend = new BackendStandIn();
    /**
     * One application context feeds every Settings, CurrentUser and database helper here, so all
     * the simulated devices share the same local state.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandInServer.start().host(StandInServer.BACKEND, backend);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.close();
    }

    @After
    public void logOff() {
        // The stale token test leaves the re-login flag set and the access test may leave access
        // denied, so both are reset before the next test runs.
        Settings.get(context).setNeedToReLogin(false);
        Settings.get(context).setAccessDenied(false);
        CurrentUser.get(context).logOffUser();
    }

    @Test
    public void registerThenLogInWithTheSamePasswordOnly() throws Exception {
        // The operation name is invoked by reflection in userOperation; a successful register must
        // come back with a server-issued access token.
        User registered = run(template("ann"), "register");
        assertNotNull(registered.getAccessToken());

        User wrong = template("ann");
        // Same hashing helper as the template, so only the plain password differs and the server
        // must refuse the login.
        wrong.setPassword(Md5Utils.convertPassMd5("wrong"));
        assertTrue(failure(wrong, "login").contains("Wrong user e-mail or password"));

        User loggedIn = run(template("ann"), "login");
        // A fresh template rebuilds the same e-mail and password, and equal UUID and token show
        // that login returns the registered account's session.
        assertEquals(registered.getUUID(), loggedIn.getUUID());
        assertEquals(registered.getAccessToken(), loggedIn.getAccessToken());
    }

    @Test
    public void aTrackReachesAFriendAndTheFriendsCommentAndLikeComeBackWithNotifications() throws Exception {
        User alice = run(template("alice"), "register");
        User bob = run(template("bob"), "register");
        // Leaves the second account logged in, so the next step switches back before recording.
        befriend(alice, bob);

        // alice records a track; the upload step of Sync sends it
        use(alice);
        // Three points, which is why the downloaded copy must carry exactly three.
        Track track = newTrack(alice);
        TrackDbHelper.get(context).insert(track);
        AtomicReference<Object> uploaded = new AtomicReference<>();
        new SyncUploadTask(false, context, callback(uploaded)).executeAsync();
        // Waits for this track's own result; the null check keeps the cast from failing before the
        // task has answered.
        await(() -> track.getUUID().equals(uploaded.get() == null ? null : ((Track) uploaded.get()).getUUID()));
        // The uploaded row must now be marked SYNC locally.
        assertEquals(DbSchema.SYNC, TrackDbHelper.get(context).getTrackLight(track.getUUID()).getSync());

        // bob, on his own device (nothing of alice's stored), downloads it with a full sync
        TrackDbHelper.get(context).deleteReal(track);
        // The owner's local row was deleted just before, so the track found after the download can
        // only have come from the server.
        use(bob);
        download();
        Track received = TrackDbHelper.get(context).getTrack(track.getUUID());
        assertEquals(alice.getUUID(), received.getUserUUID());
        // The owner and all three points of newTrack survived the round trip.
        assertEquals(3, received.getTrackData().size());

        // bob comments and likes it
        TrackComment comment = new TrackComment(UUID.randomUUID());
        comment.setTrackUUID(track.getUUID());
        comment.setUser(bob);
        comment.setComment("Nice lake");
        comment.setActive(DbSchema.ACTIVE);
        comment.setTimeStamp(Calendar.getInstance().getTime());
        // The comment is stored locally first and then uploaded; its failure callback fails the
        // test.
        CommentDbHelper.get(context).insert(comment);
        AtomicReference<TrackComment> commented = new AtomicReference<>();
        SyncUploadHelper.startUploadCommentsToTravelTracker(new ArrayList<>(Arrays.asList(comment)), context, new SyncUploadHelper.OnFinished() {
            @Override public void onCompleted(TrackComment trackComment) { commented.set(trackComment); }
            @Override public void onFailed(String message) { fail(message); }
        });
        await(() -> commented.get() != null);
        AtomicReference<Object> liked = new AtomicReference<>();
        // The like is set on the downloaded copy, the one this device holds after the sync above.
        new LikeTask(received, true, context, callback(liked)).executeAsync();
        await(() -> liked.get() != null);

        // alice, on her device again, gets both with their notifications
        CommentDbHelper.get(context).delete(comment);
        // With the comment deleted as well, the local database holds none of the friend's
        // reactions, so the later download must bring them back.
        for (TrackLike like : LikeDbHelper.get(context).getLikes(track.getUUID())) LikeDbHelper.get(context).delete(like);
        use(alice);
        AtomicReference<Object> notified = new AtomicReference<>();
        new SyncDownloadNotificationsTask(context, callback(notified)).executeAsync();
        await(() -> notified.get() != null);
        List<Integer> types = new ArrayList<>();
        for (Notification n : NotificationDbHelper.get(context).getNotifications(alice)) {
            // Keeps only notifications on this track whose other party is the friend; the null
            // check skips notifications without one.
            if (track.getUUID().equals(n.getTrackUUID()) && n.getContragentUser() != null && bob.getUUID().equals(n.getContragentUser().getUUID()))
                types.add(n.getNotificationType());
        }
        // Both types 3 and 4 must be present; the list itself is the failure message.
        assertTrue(types.toString(), types.contains(3) && types.contains(4));
        download();
        // After the full download the comment is back under its UUID with its text unchanged.
        assertEquals("Nice lake", CommentDbHelper.get(context).getCommentById(comment.getUUID()).getComment());
        List<TrackLike> likes = LikeDbHelper.get(context).getActiveLikes(track.getUUID());
        assertEquals(1, likes.size());
        // Exactly one active like, and it belongs to the friend.
        assertEquals(bob.getUUID(), likes.get(0).getUser().getUUID());
    }

    @Test
    public void aStaleAccessTokenIsRefusedWithCode7AndAsksToLogInAgain() throws Exception {
        User carol = run(template("carol"), "register");
        User dave = run(template("dave"), "register");
        // a session the server does not know (ended elsewhere)
        carol.setAccessToken(UUID.randomUUID());
        // The account now holds a random token the server never issued, saved as the current
        // session.
        use(carol);

        AtomicReference<String> failed = new AtomicReference<>();
        // Either callback fills the holder, and a success stores completed, which then fails the
        // assertion below.
        new MessageTask(dave, "hello", DbSchema.REGULAR_MESSAGE, context, new OnTaskMessagesFinished() {
            @Override public void onTaskCompleted(List<Message> messages) { failed.set("completed"); }
            @Override public void onTaskFailed(String error) { failed.set(error); }
        }).executeAsync();
        await(() -> failed.get() != null);
        // The error text must quote the refused token.
        assertTrue(failed.get(), failed.get().contains(carol.getAccessToken().toString()));
        // The task must also have raised the re-login flag; logOff resets it afterwards.
        assertTrue(Settings.get(context).isNeedToReLogin());
    }

    @Test
    public void theAccessDeniedStateSetOnTheServerReachesSettings() throws Exception {
        User erin = run(template("erin"), "register");
        use(erin);
        // The flag is set per e-mail on the backend object, then fetched with no callback, so the
        // test polls Settings instead.
        backend.setAccessDenied(erin.getEmail(), true);
        RequestBackendHelper.requestAccessDeniedState(context, null);
        await(() -> Settings.get(context).isAccessDenied());

        backend.setAccessDenied(erin.getEmail(), false);
        RequestBackendHelper.requestAccessDeniedState(context, null);
        // Clearing it on the server must clear it in Settings as well.
        await(() -> !Settings.get(context).isAccessDenied());
    }

    @Test
    public void aMessageAndAnOnlineLocationReachTheFriend() throws Exception {
        User fred = run(template("fred"), "register");
        User gina = run(template("gina"), "register");
        befriend(fred, gina);

        use(fred);
        AtomicReference<String> sent = new AtomicReference<>();
        new MessageTask(gina, "See you at the lake", DbSchema.REGULAR_MESSAGE, context, new OnTaskMessagesFinished() {
            @Override public void onTaskCompleted(List<Message> messages) { sent.set(""); }
            @Override public void onTaskFailed(String error) { sent.set(error); }
        }).executeAsync();
        AtomicReference<UserLocation> shared = new AtomicReference<>();
        // 60.5, the second coordinate given here, is later checked as the latitude the friend
        // sees.
        new UserLocationUploadTask(new TrackLocation(30.5, 60.5).toUserLocation(fred.getUUID()), context, new UserLocationUploadTask.OnFinished() {
            @Override public void onCompleted(UserLocation userLocation) { shared.set(userLocation); }
            @Override public void onFailed(String error) { fail(error); }
        }).executeAsync();
        await(() -> sent.get() != null && shared.get() != null);
        // An empty string marks success; any other value is the task's error.
        assertEquals("", sent.get());

        use(gina);
        AtomicBoolean done = new AtomicBoolean();
        // Only the private conversation with the sender is downloaded.
        new SyncDownloadTask(SyncDownloadTask.DownloadTypes.ONLY_PRIVATE_MESSAGES, fred.getUUID(), null, context, callback(done)).executeAsync();
        await(done::get);
        List<Message> messages = MessageDbHelper.get(context).getMessages(gina.getUUID(), fred.getUUID());
        // Exactly one message, the one just sent, with its text and sender intact.
        assertEquals(1, messages.size());
        assertEquals("See you at the lake", messages.get(0).getMessage());
        assertEquals(fred.getUUID(), messages.get(0).getFromUser().getUUID());

        AtomicReference<List<UserLocation>> online = new AtomicReference<>();
        new UserLocationsGetTask(context, new UserLocationsGetTask.OnFinished() {
            @Override public void onCompleted(List<UserLocation> userLocations) { online.set(userLocations); }
            @Override public void onFailed(String error) { fail(error); }
        }).executeAsync();
        await(() -> online.get() != null);
        // Only the sender shared a location, so exactly one online user is expected.
        assertEquals(1, online.get().size());
        assertEquals(fred.getUUID(), online.get().get(0).getUserUUID());
        assertEquals(60.5, online.get().get(0).getLatitude(), 1e-9);
    }

    @Test
    public void aCommentIsTranslatedByTheTranslationService() throws Exception {
        // the task behind TranslateUtils' pro gate
        AtomicReference<Translation> translated = new AtomicReference<>();
        // Translates from en to de; the result must carry the returned text and the target
        // language.
        new TranslateTask("Beautiful lake!", "en", "de", new OnTranslateCompleted() {
            @Override public void onTaskCompleted(Translation translation) { translated.set(translation); }
            @Override public void onTaskFailed(String error) { fail(error); }
        }).executeAsync();
        await(() -> translated.get() != null);
        assertEquals("Schön see!", translated.get().getText());
        assertEquals("de", translated.get().getLanguageTo());
    }

    //region helpers

    /** As the login screen builds it. */
    private User template(String name) {
        User user = new User();
        user.setEmail(name + "@users.example");
        user.setPassword(Md5Utils.convertPassMd5("secret of " + name));
        user.setName(name);
        user.setFullName(name.toUpperCase());
        user.setAddInfo(UserAddInfoHelper.getInitUserAddInfo(context));
        user.setLocale("en");
        return user;
    }

    /** Runs a UserOperation and returns its user (failing the test on an error). */
    private User run(User template, String operation) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        userOperation(template, operation, result);
        // The holder gets a User on success and the error String on failure, so a String fails the
        // test.
        if (result.get() instanceof String) fail((String) result.get());
        return (User) result.get();
    }

    private String failure(User template, String operation) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        userOperation(template, operation, result);
        // The reverse of run: the operation must fail, and its error text is returned.
        assertTrue(result.get() instanceof String);
        return (String) result.get();
    }

    private void userOperation(User template, String operation, AtomicReference<Object> result) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        UserOperation userOperation = new UserOperation(template, context, null, new OnUserOperationCompleted() {
            // done is set after result, so once await sees done the holder is filled.
            @Override public void onTaskCompleted(User user) { result.set(user); done.set(true); }
            @Override public void onTaskFailed(String error) { result.set(error); done.set(true); }
        });
        // The operation must be the name of a public no-argument method of UserOperation, such as
        // register or login; another name throws NoSuchMethodException.
        UserOperation.class.getMethod(operation).invoke(userOperation);
        await(done::get);
    }

    /** What the login screen does with a logged-in user. */
    private void use(User user) {
        // Saving the current user is all it takes to switch which account the tasks act for.
        CurrentUser.get(context).saveCurrentUser(user);
    }

    /** a asks, b accepts. */
    private void befriend(User a, User b) throws Exception {
        use(a);
        friendOperation(b.getUUID(), FriendOperationTask.Modes.FRIEND_ADD);
        use(b);
        // Ends with the second account logged in.
        friendOperation(a.getUUID(), FriendOperationTask.Modes.FRIEND_ACCEPT);
    }

    private void friendOperation(UUID friend, FriendOperationTask.Modes mode) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        new FriendOperationTask(friend, mode, context, new OnFriendOperationCompleted() {
            @Override public void onTaskCompleted() { result.set(""); }
            @Override public void onTaskFailed(String error) { result.set(error); }
        }).executeAsync();
        await(() -> result.get() != null);
        // An empty string means success; otherwise assertEquals shows the task's error.
        assertEquals("", result.get());
    }

    private void download() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // A FULL download; done is polled since the result object is not needed.
        new SyncDownloadTask(SyncDownloadTask.DownloadTypes.FULL, null, null, true, context, callback(done)).executeAsync();
        await(done::get);
    }

    private static Track newTrack(User owner) {
        Track track = new Track(UUID.randomUUID());
        track.setUserUUID(owner.getUUID());
        track.setStartTime(Calendar.getInstance().getTime());
        track.setEndTime(Calendar.getInstance().getTime());
        track.setComment("Lake walk");
        track.setActive(DbSchema.ACTIVE);
        List<TrackLocation> points = new ArrayList<>();
        // i / 1000.0 is floating-point, giving first coordinates 30.0, 30.001 and 30.002 with
        // third values 10, 11 and 12; i / 1000 would give 30.0 three times.
        for (int i = 0; i < 3; i++) points.add(new TrackLocation(30.0 + i / 1000.0, 60.0, 10.0 + i));
        track.setTrackData(points);
        return track;
    }

    private static OnTaskFinished callback(AtomicReference<Object> result) {
        return new OnTaskFinished() {
            // A task that completes with no object stores done, so await's non-null check still
            // passes.
            @Override public void onTaskCompleted(UploadTrackPhotoSupport object) { result.set(object == null ? "done" : object); }
            @Override public void onTaskFailed(String error) { fail(error); }
            // The likes, photo likes and comments callbacks are not used by these tests.
            @Override public void onTaskGetLikesCompleted(List<TrackLike> likes) { }
            @Override public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) { }
            @Override public void onTaskGetCommentsCompleted(List<TrackComment> comments) { }
        };
    }

    /**
     * For tasks whose completion alone matters.
     */
    private static OnTaskFinished callback(AtomicBoolean done) {
        return new OnTaskFinished() {
            @Override public void onTaskCompleted(UploadTrackPhotoSupport object) { done.set(true); }
            @Override public void onTaskFailed(String error) { fail(error); }
            @Override public void onTaskGetLikesCompleted(List<TrackLike> likes) { }
            @Override public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) { }
            @Override public void onTaskGetCommentsCompleted(List<TrackComment> comments) { }
        };
    }

    /** Runs the main looper until the condition holds (tasks post their results there). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Twenty-second deadline before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs what has been posted so far, and only then is the condition checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            // A short pause between polls gives the tasks' background work time to progress.
            Thread.sleep(20);
        }
    }

    //endregion
}
