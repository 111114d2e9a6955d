/*
 * Runs POI scenarios through the real screens: a POI created from a long press on the start
 * screen's map is uploaded by SyncUploadTask and downloaded by a friend with SyncDownloadTask; a
 * shared POI link is opened by a non-friend; and the start screen is recreated while the edit
 * dialog is open. The first two tests start their own StandInServer and switch users on one device
 * with PlacesTestSupport.use, deleting the local POI row before switching so the second user's
 * copy can only come from the backend. Waits for background work go through
 * PlacesTestSupport.await.
 */
package valnovex.phototracker.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.places.PlacesTestSupport.await;
import static valnovex.phototracker.places.PlacesTestSupport.befriend;
import static valnovex.phototracker.harness.PopupMenus.clickPopupItem;
import static valnovex.phototracker.places.PlacesTestSupport.register;
import static valnovex.phototracker.places.PlacesTestSupport.use;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.backend.POIUploadTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;

/** Jobs 53 and 52: a POI made on the start screen's map is saved, uploaded and reaches a friend's POI list; a shared POI link opens it. */
@RunWith(RobolectricTestRunner.class)
public class POIFlowTest {
    /**
     * Application context shared by the database helpers and intents of every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aPOICreatedOnTheMapIsUploadedAndAFriendGetsIt() throws Exception {
        // Closed by try-with-resources when the test ends, so the server does not outlive this
        // test.
        try (StandInServer standIn = StandInServer.start()) {
            User alice = register("alice", context);
            User bob = register("bob", context);
            // Bob must be alice's friend for her POI to appear in his FRIEND_POIS list later.
            befriend(alice, bob, context);
            use(alice, context);

            // long press on the map, "add POI", a description, OK
            IGeoPoint pressed;
            try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
                shadowOf(Looper.getMainLooper()).idle();
                FragmentManager fragments = controller.get().getSupportFragmentManager();
                Fragment map = fragments.findFragmentById(R.id.map_container);
                MapView mapView = map.requireView().findViewById(R.id.open_street_map);
                // A third of the way in from the top-left; pressed keeps the map place for that
                // pixel, which the saved POI must match.
                int x = mapView.getWidth() / 3, y = mapView.getHeight() / 3;
                pressed = mapView.getProjection().fromPixels(x, y);
                // The long press is sent to every MapEventsOverlay on the map; it should open the
                // popup menu whose add item is chosen next.
                for (Overlay overlay : mapView.getOverlays()) {
                    if (overlay instanceof MapEventsOverlay) {
                        ((MapEventsOverlay) overlay).onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), mapView);
                    }
                }
                clickPopupItem(R.id.menu_add_poi);
                // The POI dialog fragment is found by its "poi" tag.
                Fragment dialog = fragments.findFragmentByTag("poi");
                // Tapping the description frame opens a text-input AlertDialog; its positive
                // button hands the text back to the POI dialog.
                dialog.requireView().findViewById(R.id.description_frame).performClick();
                AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
                ((TextView) input.findViewById(R.id.input_text)).setText("Lake view");
                input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // OK on the POI dialog saves the POI; idling lets posted save work finish before
                // the database is read.
                dialog.requireView().findViewById(R.id.ok_frame).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<POI> mine = POIDbHelper.get(context).getMyPOIs();
            assertEquals(1, mine.size());
            POI poi = mine.get(0);
            assertEquals("Lake view", poi.getDescription());
            assertEquals(pressed.getLatitude(), poi.getLatitude(), 1e-9);
            assertEquals(pressed.getLongitude(), poi.getLongitude(), 1e-9);
            assertEquals(alice.getUUID(), poi.getUserUUID());
            // A new POI stays NOT_SYNC until the upload task succeeds.
            assertEquals(DbSchema.NOT_SYNC, poi.getSync());

            // the upload step of Sync sends it (POIUploadTask) and marks it synced
            new SyncUploadTask(false, context, callback(new AtomicBoolean())).executeAsync();
            // Polls until the row flips to SYNC, after the server has answered the upload.
            await(() -> DbSchema.SYNC.equals(POIDbHelper.get(context).getPOIById(poi.getUUID()).getSync()));
            // The recorded request list is shown on failure; any request to the backend's /pois
            // path counts.
            assertTrue(standIn.requests.toString(), standIn.requests.stream().anyMatch(r -> r.startsWith(StandInServer.BACKEND + " /pois")));

            // bob, on his own device, gets it with a full sync and sees it among his friends' POIs
            POIDbHelper.get(context).deleteReal(poi);
            // Deleting alice's local row first means the POI bob sees after the sync can only have
            // come from the server.
            use(bob, context);
            AtomicBoolean downloaded = new AtomicBoolean();
            // A FULL download; the two nulls and the true flag are passed as given, and the
            // callback's flag marks completion.
            new SyncDownloadTask(SyncDownloadTask.DownloadTypes.FULL, null, null, true, context, callback(downloaded)).executeAsync();
            await(downloaded::get);
            try (ActivityController<POIListActivity> controller = Robolectric.buildActivity(POIListActivity.class,
                    POIListActivity.newIntent(POIListFragment.Modes.FRIEND_POIS, context)).setup()) {
                Activity activity = controller.get();
                RecyclerView list = activity.findViewById(R.id.recycler_view);
                // Rows are bound after the activity starts, so this waits until exactly one row is
                // laid out.
                await(() -> list.getChildCount() == 1);
                assertEquals("Lake view", ((TextView) list.getChildAt(0).findViewById(R.id.description_text_view)).getText().toString());
                assertEquals("alice", ((TextView) list.getChildAt(0).findViewById(R.id.username_text_view)).getText().toString());

                // "show on map" hands its point back to the map
                list.getChildAt(0).findViewById(R.id.map_button).performClick();
                // The map button returns the POI's point in the result under
                // EXTRA_POS_TRACK_LOCATION and finishes the list screen.
                TrackLocation shown = (TrackLocation) shadowOf(activity).getResultIntent().getSerializableExtra(POIListFragment.EXTRA_POS_TRACK_LOCATION);
                assertEquals(pressed.getLatitude(), shown.getLatitude(), 1e-9);
                assertTrue(activity.isFinishing());
            }
        }
    }

    @Test
    public void aSharedPOILinkOpensThatPOIOnAnotherDevice() throws Exception {
        try (StandInServer standIn = StandInServer.start()) {
            User carol = register("carol", context);
            User dan = register("dan", context);
            use(carol, context);
            POI poi = new POI();
            poi.setActive(DbSchema.ACTIVE);
            poi.setUserUUID(carol.getUUID());
            poi.setDescription("Waterfall");
            poi.setTimeZone(TimeZone.getDefault().getID());
            poi.setLatitude(61.0);
            poi.setLongitude(31.0);
            // Inserted locally and then uploaded directly with POIUploadTask; a failure throws
            // from the callback to fail the test.
            POIDbHelper.get(context).insert(poi);
            AtomicBoolean uploaded = new AtomicBoolean();
            new POIUploadTask(poi, context, new POIUploadTask.OnFinished() {
                @Override public void onCompleted(POI uploadedPOI) { uploaded.set(true); }
                @Override public void onFailed(String errorDescription) { throw new AssertionError(errorDescription); }
            }).executeAsync();
            await(uploaded::get);

            // carol shares it from her POI list
            String link;
            try (ActivityController<POIListActivity> controller = Robolectric.buildActivity(POIListActivity.class,
                    POIListActivity.newIntent(POIListFragment.Modes.MY_POIS, context)).setup()) {
                RecyclerView list = controller.get().findViewById(R.id.recycler_view);
                await(() -> list.getChildCount() == 1);
                // The row's menu button opens a popup menu; share starts a chooser whose wrapped
                // EXTRA_INTENT carries the link text.
                list.getChildAt(0).findViewById(R.id.menu_button).performClick();
                clickPopupItem(R.id.menu_share_poi);
                Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
                // The link is read from the inner send intent's EXTRA_TEXT, not from the chooser
                // itself.
                link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            }

            // dan, who is no friend of hers, opens the link: the POI is fetched from the backend and shown alone
            POIDbHelper.get(context).deleteReal(poi);
            use(dan, context);
            // An ACTION_VIEW intent with the shared link, aimed explicitly at POIListActivity, as
            // when the link is opened from outside the app.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, POIListActivity.class);
            try (ActivityController<POIListActivity> controller = Robolectric.buildActivity(POIListActivity.class, view).setup()) {
                RecyclerView list = controller.get().findViewById(R.id.recycler_view);
                await(() -> list.getChildCount() == 1);
                assertEquals("Waterfall", ((TextView) list.getChildAt(0).findViewById(R.id.description_text_view)).getText().toString());
                // Once shown, the fetched POI is stored locally with carol still as its owner.
                assertEquals(carol.getUUID(), POIDbHelper.get(context).getPOIById(poi.getUUID()).getUserUUID());
            }
        }
    }

    @Test
    public void anEditedPOIStaysOnePOIWhenTheScreenIsRecreated() {
        POI poi = new POI();
        poi.setActive(DbSchema.ACTIVE);
        poi.setDescription("Old mill");
        poi.setTimeZone(TimeZone.getDefault().getID());
        poi.setLatitude(60.0);
        poi.setLongitude(30.0);
        // Snapshot of the current user's POIs, used both for the count check and for the cleanup
        // in finally.
        List<POI> before = POIDbHelper.get(context).getMyPOIs();
        // This test runs without a server; only the local database and the start screen take part.
        POIDbHelper.get(context).insert(poi);
        List<POI> mine;
        try (ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            MapSupport map = (MapSupport) controller.get().getSupportFragmentManager().findFragmentById(R.id.map_container);
            // Opens the edit dialog for the inserted POI directly through the map fragment.
            map.showEditPOIDialog(poi.getUUID());
            shadowOf(Looper.getMainLooper()).idle();
            // e.g. the device is turned while the dialog is open
            controller.recreate();
            // After recreation the dialog fragment is looked up again in the new activity's
            // fragment manager and must still show the POI's description.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment dialog = controller.get().getSupportFragmentManager().findFragmentByTag("poi");
            assertEquals("Old mill", ((TextView) dialog.requireView().findViewById(R.id.description_text)).getText().toString());
            // OK on the restored dialog must update the existing POI, not insert a second one,
            // which the size check after finally proves.
            dialog.requireView().findViewById(R.id.ok_frame).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Runs even if the test fails: every POI not in the before list is removed with
            // deleteReal; mine is captured before those deletions, so the asserts below still see
            // what the screen left behind.
            mine = POIDbHelper.get(context).getMyPOIs();
            for (POI added : mine) if (POI.findPOI(before, added.getUUID()) == null) POIDbHelper.get(context).deleteReal(added);
        }
        assertEquals(before.size() + 1, mine.size());
        assertTrue(POI.findPOI(mine, poi.getUUID()) != null);
    }

    /**
     * Completion callback for the sync tasks: success sets the flag, failure throws an
     * AssertionError, and like and comment results are ignored.
     */
    private static OnTaskFinished callback(AtomicBoolean done) {
        return new OnTaskFinished() {
            @Override public void onTaskCompleted(UploadTrackPhotoSupport object) { done.set(true); }
            @Override public void onTaskFailed(String error) { throw new AssertionError(error); }
            @Override public void onTaskGetLikesCompleted(List<TrackLike> likes) { }
            @Override public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) { }
            @Override public void onTaskGetCommentsCompleted(List<TrackComment> comments) { }
        };
    }
}
