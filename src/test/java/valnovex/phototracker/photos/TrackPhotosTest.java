/*
 * Covers attaching picked image files to a stored track and then viewing and deleting them in the
 * gallery and pager activities. Each test signs in a fresh user, inserts a track whose last point
 * is at 59.93, 30.31, attaches JPEG copies written into the cache directory through
 * TrackUtils.attachPhotoFile, and rereads the track from TrackDbHelper to see what was stored. The
 * tests check where a photo's location comes from (the track versus the file's own EXIF tag), that
 * list and pager adapters show the stored photos, and that a pager delete updates the database,
 * the file and the returned result, including after the pager is restored from saved state.
 */
package valnovex.phototracker.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.photos.PhotosTestSupport.newTrack;
import static valnovex.phototracker.photos.PhotosTestSupport.signIn;
import static valnovex.phototracker.photos.PhotosTestSupport.writeJpeg;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.TrackImagesListActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.GeoTagUtils;
import valnovex.phototracker.utils.TrackUtils;

/** Job 48 (attach a photo, geotag) and job 49 (gallery, pager, delete). */
@RunWith(RobolectricTestRunner.class)
public class TrackPhotosTest {
    /**
     * Application context used for the database helpers, photo file paths and activity intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anAttachedPhotoIsStoredWithTheTrackPlaceAndShowsInTheGalleryAndThePager() throws Exception {
        User user = signIn(context);
        Track track = newTrack(user, 59.93, 30.31);
        TrackDbHelper.get(context).insert(track);

        // The picked file has no EXIF location, so the photo is expected to take the track's last
        // point, latitude 59.93 and longitude 30.31 as set by newTrack.
        TrackUtils.attachPhotoFile(track, Uri.fromFile(writeJpeg(new File(context.getCacheDir(), "picked.jpg"))), context);

        // Read back from the database, so the asserts check what was persisted rather than the
        // in-memory track handed to attachPhotoFile.
        Track stored = TrackDbHelper.get(context).getTrack(track.getUUID());
        assertEquals(1, stored.getPhotoFiles().size());
        TrackPhoto photo = stored.getPhotoFiles().get(0);
        assertEquals(59.93, photo.getTrackLocation().getLatitude(), 1e-6);
        // the untagged file got the track's place written into its EXIF data
        TrackLocation tag = GeoTagUtils.getGeoTag(FileUtils.getPhotoFile(photo.getPhotoFileName(), context), context);
        // Checked with a looser tolerance than the database value above, since this latitude is
        // read back from the file's EXIF tag.
        assertEquals(59.93, tag.getLatitude(), 1e-5);
        assertEquals(30.31, tag.getLongitude(), 1e-5);

        // The gallery is opened on the track with this photo's name; one adapter item shows it
        // lists what attachPhotoFile stored.
        try (ActivityController<TrackImagesListActivity> gallery = Robolectric.buildActivity(TrackImagesListActivity.class,
                TrackImagesListActivity.newIntent(track.getUUID(), photo.getName(), context)).setup()) {
            RecyclerView photos = gallery.get().findViewById(R.id.photos_recycler_view);
            assertEquals(1, photos.getAdapter().getItemCount());
        }
        try (ActivityController<TrackImagesPagerActivity> pager = Robolectric.buildActivity(TrackImagesPagerActivity.class,
                TrackImagesPagerActivity.newIntent(track.getUUID(), (ArrayList<TrackPhoto>) stored.getPhotoFiles(), photo.getName(), true, context)).setup()) {
            ViewPager2 pages = pager.get().findViewById(R.id.view_pager);
            assertEquals(1, pages.getAdapter().getItemCount());
            // The title reads position over count, so one photo opened at its own name gives "1 /
            // 1".
            assertEquals("1 / 1", pager.get().getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void aPhotosOwnGeotagIsKept() throws Exception {
        User user = signIn(context);
        Track track = newTrack(user, 59.93, 30.31);
        TrackDbHelper.get(context).insert(track);
        File picked = writeJpeg(new File(context.getCacheDir(), "tagged.jpg"));
        // TrackLocation's first argument is the longitude, so this tags the file at latitude
        // 52.52, longitude 13.40, far from the track's place; the asserts below require
        // attachPhotoFile to keep this tag rather than the track's point.
        GeoTagUtils.setGeoTag(picked, new TrackLocation(13.40, 52.52));

        TrackUtils.attachPhotoFile(track, Uri.fromFile(picked), context);

        TrackPhoto photo = TrackDbHelper.get(context).getTrack(track.getUUID()).getPhotoFiles().get(0);
        assertEquals(52.52, photo.getTrackLocation().getLatitude(), 1e-5);
        assertEquals(13.40, photo.getTrackLocation().getLongitude(), 1e-5);
    }

    @Test
    public void deletingInThePagerStoresAndReturnsTheShorterList() throws Exception {
        User user = signIn(context);
        Track track = newTrack(user, 59.93, 30.31);
        TrackDbHelper.get(context).insert(track);
        // The test relies on getPhotoFiles listing photos in the order they were attached, so
        // second below is the photo made from b.jpg.
        TrackUtils.attachPhotoFile(track, Uri.fromFile(writeJpeg(new File(context.getCacheDir(), "a.jpg"))), context);
        TrackUtils.attachPhotoFile(track, Uri.fromFile(writeJpeg(new File(context.getCacheDir(), "b.jpg"))), context);
        Track stored = TrackDbHelper.get(context).getTrack(track.getUUID());
        TrackPhoto second = stored.getPhotoFiles().get(1);

        // Opened on the second photo's name so the delete removes that one and leaves the first.
        TrackImagesPagerActivity pager = Robolectric.buildActivity(TrackImagesPagerActivity.class,
                TrackImagesPagerActivity.newIntent(track.getUUID(), (ArrayList<TrackPhoto>) stored.getPhotoFiles(), second.getName(), false, context))
                .setup().get();
        // clickMenuItem returns true only when the item was found and handled; the delete then
        // waits on a confirmation dialog, whose positive button is pressed next.
        assertTrue(shadowOf(pager).clickMenuItem(R.id.menu_delete_photo_item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the confirmation handler before the result intent, database and file
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The result intent is decoded with the activity's own helper; after deleting second it
        // should hold only the first photo.
        ArrayList<TrackPhoto> returned = TrackImagesPagerActivity.getTrackPhotos(shadowOf(pager).getResultIntent());
        assertEquals(1, returned.size());
        assertEquals(stored.getPhotoFiles().get(0).getName(), returned.get(0).getName());
        assertEquals(1, TrackDbHelper.get(context).getTrack(track.getUUID()).getPhotoFiles().size());
        // Deleting removes the photo's file from disk as well as its row.
        assertFalse(FileUtils.getPhotoFile(second.getPhotoFileName(), context).exists());
    }

    @Test
    public void aPhotoDeletedInThePOIPagerStaysDeletedWhenThePagerIsRestored() throws Exception {
        User user = signIn(context);
        Track track = newTrack(user, 59.93, 30.31);
        TrackDbHelper.get(context).insert(track);
        TrackUtils.attachPhotoFile(track, Uri.fromFile(writeJpeg(new File(context.getCacheDir(), "c.jpg"))), context);
        TrackUtils.attachPhotoFile(track, Uri.fromFile(writeJpeg(new File(context.getCacheDir(), "d.jpg"))), context);
        // A random UUID serves as the POI id, since the test only needs the POI-mode pager and the
        // list it returns.
        UUID poiUUID = UUID.randomUUID();
        ArrayList<TrackPhoto> photos = (ArrayList<TrackPhoto>) TrackDbHelper.get(context).getTrack(track.getUUID()).getPhotoFiles();

        // The controller is kept, not just the activity, because saveInstanceState is called on it
        // after the delete.
        ActivityController<TrackImagesPagerActivity> pager = Robolectric.buildActivity(TrackImagesPagerActivity.class,
                TrackImagesPagerActivity.newIntentPOI(poiUUID, photos, photos.get(1).getName(), context)).setup();
        assertTrue(shadowOf(pager.get()).clickMenuItem(R.id.menu_delete_photo_item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saved after the deletion, so the bundle should record the shortened list.
        Bundle saved = new Bundle();
        pager.saveInstanceState(saved);

        // the system brings the screen back with the intent it was started with and the saved state
        ArrayList<TrackPhoto> started = (ArrayList<TrackPhoto>) TrackDbHelper.get(context).getTrack(track.getUUID()).getPhotoFiles();
        // The database still holds both photos here, since started.get(1) is taken from it, so the
        // new pager's intent lists both; only the saved bundle knows of the delete, and the
        // asserts require it to win so the deleted photo does not come back.
        TrackImagesPagerActivity restored = Robolectric.buildActivity(TrackImagesPagerActivity.class,
                TrackImagesPagerActivity.newIntentPOI(poiUUID, started, started.get(1).getName(), context)).setup(saved).get();

        // The restored pager has made no delete of its own, yet its result must already carry the
        // one-photo list.
        ArrayList<TrackPhoto> returned = TrackImagesPagerActivity.getTrackPhotos(shadowOf(restored).getResultIntent());
        assertEquals(1, returned.size());
        assertEquals(started.get(0).getName(), returned.get(0).getName());
    }
}
