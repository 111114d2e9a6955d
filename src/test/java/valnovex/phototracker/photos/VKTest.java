/*
 * Exercises the photo upload through VKHelper.startUpload against a VKStandIn hosted on a
 * StandInServer that lives for the whole class. Each test signs in to the app and to VK, stores a
 * track with JPEG photos, runs the upload and waits for its callback, then compares what the
 * VKStandIn recorded with the photo files and with the ids saved back on the photo rows. The
 * VKStandIn is static, so its photo map accumulates across tests, which is why the second test
 * compares counts before and after rather than against zero.
 */
package valnovex.phototracker.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static valnovex.phototracker.photos.PhotosTestSupport.await;
import static valnovex.phototracker.photos.PhotosTestSupport.newTrack;
import static valnovex.phototracker.photos.PhotosTestSupport.signIn;
import static valnovex.phototracker.photos.PhotosTestSupport.writeJpeg;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.VKStandIn;
import valnovex.phototracker.TravelTrackerApplication;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.vk.VKHelper;

/** Job 51 with VK as the photo cloud: a track's photos go to a VK album through the app's file provider. */
@RunWith(RobolectricTestRunner.class)
public class VKTest {
    /**
     * Started once in startStandIn and closed in stopStandIn.
     */
    private static StandInServer standIn;
    /**
     * Shared by every test: the tokens it accepts and the photos it received are not reset between
     * tests.
     */
    private static final VKStandIn vk = new VKStandIn();
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandInServer.start();
        // Routes requests for VKStandIn.HOST to the vk handler.
        standIn.host(VKStandIn.HOST, vk);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.close();
    }

    /** A VK sign-in as the SDK keeps it and as the app's login callback stores it. */
    private void signInToVK() {
        // The same token is registered with vk, written where the SDK keeps its access token, and
        // passed to the app, so all three agree and uploads carry a token vk knows.
        vk.tokens.add("vk-token-of-walker");
        // commit, unlike apply, writes synchronously, so the preference is in place before any
        // later read.
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit().putString("access_token", "vk-token-of-walker").commit();
        TravelTrackerApplication.updateVKAccessToken("vk-token-of-walker", context);
    }

    /** Uploads the track's photos to VK and returns what the callback got: the track, or the failure message. */
    private Object upload(Track track) throws InterruptedException {
        // Either callback stores its argument, so any non-null value marks completion: the
        // uploaded result on success or the message string on failure.
        AtomicReference<Object> result = new AtomicReference<>();
        VKHelper.startUpload(track, context, new SyncUploadTask.OnFinished() {
            @Override public void onCompleted(UploadTrackPhotoSupport uploaded) { result.set(uploaded); }
            @Override public void onFailed(String message) { result.set(message); }
        });
        // Waits up to 20 seconds, draining the main looper each round so callbacks posted there
        // can run.
        await(() -> result.get() != null);
        return result.get();
    }

    /** Signs in to the app and to VK, and stores a track with one photo per file name, read back from the database. */
    private Track storedTrackWithPhotos(String... fileNames) throws Exception {
        User user = signIn(context);
        signInToVK();
        Track track = newTrack(user, 59.93, 30.31);
        TrackDbHelper.get(context).insert(track);
        for (String fileName : fileNames) {
            TrackUtils.attachPhotoFile(track, Uri.fromFile(writeJpeg(new File(context.getCacheDir(), fileName))), context);
        }
        // Rereading yields the track with its photo rows as stored, which is what the upload is
        // given.
        return TrackDbHelper.get(context).getTrack(track.getUUID());
    }

    @Test
    public void bothPhotosOfATrackGoToVKAndTheirIdsGoOnTheTrackRow() throws Exception {
        Track track = storedTrackWithPhotos("first.jpg", "second.jpg");

        Object result = upload(track);

        // On failure the result is the message string, so it is printed as the assert's message.
        assertTrue(String.valueOf(result), result instanceof Track);
        assertEquals(2, vk.photos.size());
        for (TrackPhoto photo : TrackDbHelper.get(context).getTrack(track.getUUID()).getPhotoFiles()) {
            // Each photo row's VK photo id is parsed as the key into vk's photo map; a missing
            // entry fails with that id as the message.
            VKStandIn.Photo onVK = vk.photos.get(Integer.valueOf(photo.getVKPhotoid()));
            assertNotNull(photo.getVKPhotoid(), onVK);
            // The bytes vk received must equal the stored file, so the upload sends the file
            // unchanged.
            assertArrayEquals(Files.readAllBytes(FileUtils.getPhotoFile(photo.getPhotoFileName(), context).toPath()), onVK.bytes);
        }
    }

    @Test
    public void aPhotoWhoseFileIsGoneDoesNotHoldUpTheUpload() throws Exception {
        Track stored = storedTrackWithPhotos("gone.jpg");
        // Deletes the only photo's file but keeps its row, so the upload meets a photo with
        // nothing to send.
        assertTrue(FileUtils.getPhotoFile(stored.getPhotoFiles().get(0).getPhotoFileName(), context).delete());
        int before = vk.photos.size();

        // The result is ignored: the test only needs the call to finish, either way, and then
        // checks that nothing new reached vk.
        upload(stored);

        assertEquals(before, vk.photos.size());
    }
}
