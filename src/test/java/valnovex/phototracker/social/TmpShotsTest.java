package valnovex.phototracker.social;

import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.social.SocialTestSupport.*;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.*;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.*;
import valnovex.phototracker.backend.*;
import valnovex.phototracker.database.*;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.harness.Screenshots;
import valnovex.phototracker.model.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TmpShotsTest {
    @Test
    public void shots() throws Exception {
        try (StandInServer s = StandInServer.start()) {
            Context ctx = RuntimeEnvironment.getApplication();
            User a = signIn("anna", ctx);
            User b = signIn("bert", ctx);
            shot(Robolectric.buildActivity(UserInfoActivity.class, UserInfoActivity.newIntent(b, ctx)), "userinfo", 500);
            try (ActivityController<MessageListActivity> c = Robolectric.buildActivity(MessageListActivity.class, MessageListActivity.newIntent(a.getUUID(), ctx)).setup()) {
                type(c.get(), R.id.message_text, "Hello Anna, how was the walk?");
                click(c.get(), R.id.send_button);
                RecyclerView l = c.get().findViewById(R.id.message_recycler_view);
                await(() -> l.getAdapter().getItemCount() == 1);
                save(c.get(), "messages");
            }
            Track track = new Track(UUID.randomUUID());
            track.setUserUUID(b.getUUID()); track.setStartTime(new Date()); track.setEndTime(new Date()); track.setComment("Walk"); track.setActive(DbSchema.ACTIVE);
            TrackDbHelper.get(ctx).insert(track);
            PhotoTrackerBackend.uploadTrack(track, b, ctx);
            try (ActivityController<CommentListActivity> c = Robolectric.buildActivity(CommentListActivity.class, CommentListActivity.newIntent(track.getUUID(), ctx)).setup()) {
                type(c.get(), R.id.comment_text, "Nice view");
                click(c.get(), R.id.send_button);
                RecyclerView l = c.get().findViewById(R.id.comment_recycler_view);
                await(() -> l.getChildCount() == 1);
                save(c.get(), "comments");
            }
            try (ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class, UserInfoActivity.newIntent(a, ctx)).setup()) {
                shadowOf(c.get()).clickMenuItem(R.id.menu_add_friend);
                confirmDialog();
                await(() -> dialogMessage() != null);
            }
            CurrentUser.get(ctx).saveCurrentUser(a);
            try (ActivityController<NotificationListActivity> c = Robolectric.buildActivity(NotificationListActivity.class, NotificationListActivity.newIntent(ctx)).setup()) {
                RecyclerView l = c.get().findViewById(R.id.recycler_view);
                pullToRefresh(c.get().findViewById(R.id.swipe_refresh_layout));
                await(() -> l.getChildCount() > 0);
                save(c.get(), "notifications");
            }
            try (ActivityController<UsersActivity> c = Robolectric.buildActivity(UsersActivity.class, UsersActivity.newIntent(null, 1, ctx)).setup()) {
                for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
                save(c.get(), "users");
            }
            try (ActivityController<ChangePasswordActivity> c = Robolectric.buildActivity(ChangePasswordActivity.class, ChangePasswordActivity.newIntent(ctx)).setup()) {
                save(c.get(), "password");
            }
        }
    }

    private void shot(ActivityController<?> c, String name, int ms) throws Exception {
        c.setup();
        for (int i = 0; i < ms / 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        save((Activity) c.get(), name);
        c.close();
    }

    private void save(Activity a, String name) throws Exception {
        Screenshots.writePng(Screenshots.capture(a), new File("/tmp/social/shot-" + name + ".png"));
    }
}
