/*
 * Runs the Flickr features against a local server, with FlickrStandIn's handlers added once for
 * the whole class. The tests cover connecting an account through the app's sign-in flow, uploading
 * a track photo, and searching a map viewport. The photo map flickr.photos is shared: uploads land
 * there, and the search test puts its photos in directly. The upload test signs in and runs
 * connectFlickr first, which stores the access token and secret on the user before the upload
 * starts.
 */
package valnovex.phototracker.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.photos.PhotosTestSupport.await;
import static valnovex.phototracker.photos.PhotosTestSupport.newTrack;
import static valnovex.phototracker.photos.PhotosTestSupport.signIn;
import static valnovex.phototracker.photos.PhotosTestSupport.writeJpeg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FlickrStandIn;
import standin.StandInServer;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.flickr.FlickrRunAuthHelper;
import valnovex.phototracker.flickr.FlickrSearchTask;
import valnovex.phototracker.flickr.OAuth2ActivityFlickr;
import valnovex.phototracker.flickr.OnFlickrSearchTaskCompleted;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.TrackUtils;

/** Jobs 50 and 51 (connect Flickr, upload a track's photos) and job 28 (Flickr photos of a viewport). */
@RunWith(RobolectricTestRunner.class)
public class FlickrTest {
    /**
     * Static because one server serves every test in the class; it is opened in BeforeClass and
     * closed in AfterClass.
     */
    private static StandInServer standIn;
    /**
     * Holds the photos the server keeps, keyed by id, where the tests can read and add them.
     */
    private static final FlickrStandIn flickr = new FlickrStandIn();
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandInServer.start();
        flickr.addTo(standIn);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.close();
    }

    @Test
    public void aConnectedUsersTrackPhotoGoesToFlickrWithItsPlaceAndItsIdGoesOnTheTrack() throws Exception {
        User user = signIn(context);
        connectFlickr(user);
        Track track = newTrack(user, 59.93, 30.31);
        TrackDbHelper.get(context).insert(track);
        // Attaching a photo file to the stored track gives the upload something to send.
        TrackUtils.attachPhotoFile(track, Uri.fromFile(writeJpeg(new File(context.getCacheDir(), "upload.jpg"))), context);

        AtomicReference<Object> result = new AtomicReference<>();
        // The track is read back from the database so the upload sees the photo attached above.
        FlickrHelper.startUpload(TrackDbHelper.get(context).getTrack(track.getUUID()), context, new SyncUploadTask.OnFinished() {
            @Override public void onCompleted(UploadTrackPhotoSupport uploaded) { result.set(uploaded); }
            @Override public void onFailed(String message) { result.set(message); }
        });
        // Either callback ends the wait; on failure the message becomes the assertion text below.
        await(() -> result.get() != null);

        TrackPhoto photo = TrackDbHelper.get(context).getTrack(track.getUUID()).getPhotoFiles().get(0);
        // The Flickr id that the upload stored on the photo record is used to find the photo on
        // the server side.
        FlickrStandIn.Photo onFlickr = flickr.photos.get(photo.getFlickrPhotoid());
        assertNotNull(String.valueOf(result.get()), onFlickr);
        // The bytes must match the file kept for the photo, and the place must match the track's
        // 59.93, 30.31.
        assertArrayEquals(Files.readAllBytes(FileUtils.getPhotoFile(photo.getPhotoFileName(), context).toPath()), onFlickr.bytes);
        assertEquals(59.93, onFlickr.latitude, 1e-6);
        assertEquals(30.31, onFlickr.longitude, 1e-6);
    }

    @Test
    public void aSearchOfTheViewportReturnsThePhotosFlickrHoldsThere() throws Exception {
        FlickrStandIn.Photo louvre = new FlickrStandIn.Photo("70000001", "7@N00", "Louvre", "", new byte[]{1});
        louvre.latitude = 48.8606;
        louvre.longitude = 2.3376;
        FlickrStandIn.Photo brandenburg = new FlickrStandIn.Photo("70000002", "7@N00", "Gate", "", new byte[]{1});
        brandenburg.latitude = 52.5163;
        brandenburg.longitude = 13.3777;
        flickr.photos.put(louvre.id, louvre);
        flickr.photos.put(brandenburg.id, brandenburg);

        AtomicReference<List<FlickrPhoto>> found = new AtomicReference<>();
        new FlickrSearchTask(context, new OnFlickrSearchTaskCompleted() {
            @Override public void onTaskCompleted(List<FlickrPhoto> photos) { found.set(photos); }
            @Override public void onTaskCancelled() { }
        }).executeAsync(new LatLng(48.80, 2.25), new LatLng(48.90, 2.42));
        await(() -> found.get() != null);

        // A photo left by the upload test may share the store, but it lies at 59.93, 30.31,
        // outside this viewport, so one result is expected.
        assertEquals(1, found.get().size());
        FlickrPhoto photo = found.get().get(0);
        // The photo's id comes back as the name and its title as the comment.
        assertEquals("70000001", photo.getName());
        assertEquals("Louvre", photo.getComment());
        assertEquals(48.8606, photo.getLatitude(), 1e-6);
        assertEquals(2.3376, photo.getLongitude(), 1e-6);
    }

    /** The sign-in as the app runs it: request token, Flickr's page (approving at once), access token. */
    private void connectFlickr(User user) throws Exception {
        // A bare activity hosts the sign-in start, so the activity it launches for a result can be
        // captured from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FlickrRunAuthHelper.run(host);
        // The launch follows the token request, so the test waits until an activity started for a
        // result is recorded.
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent authIntent = shadowOf(host).getNextStartedActivityForResult().intent;

        // The captured intent opens the sign-in page activity, whose content root holds the
        // WebView as its first child.
        OAuth2ActivityFlickr page = Robolectric.buildActivity(OAuth2ActivityFlickr.class, authIntent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The page is fetched directly with redirects turned off, so the Location header carries
        // the callback address a browser would follow after approval.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String redirect = authorize.getHeaderField("Location");
        // Handing the redirect to the WebView client as a finished page makes the activity read
        // the callback and finish with the tokens.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, redirect);
        await(page::isFinishing);

        // The result carries the access token and secret. Saving them on the user and reloading
        // CurrentUser lets later calls see the connected account.
        Intent data = shadowOf(page).getResultIntent();
        user.setFlickrAccessToken(data.getStringExtra(OAuth2ActivityFlickr.EXTRA_ACCESS_TOKEN));
        user.setFlickrAccessTokenSecret(data.getStringExtra(OAuth2ActivityFlickr.EXTRA_ACCESS_TOKEN_SECRET));
        UserDbHelper.get(context).update(user);
        CurrentUser.get(context).forceToReload();
    }
}
