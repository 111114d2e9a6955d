package valnovex.phototracker.photos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import valnovex.phototracker.activity.*;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.harness.Screenshots;
import valnovex.phototracker.model.*;
import valnovex.phototracker.utils.TrackUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TmpShotTest {
    @Test
    public void shots() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User user = PhotosTestSupport.signIn(context);
        Track track = PhotosTestSupport.newTrack(user, 59.93, 30.31);
        TrackDbHelper.get(context).insert(track);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        File f = new File(context.getCacheDir(), "big.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        TrackUtils.attachPhotoFile(track, Uri.fromFile(f), context);
        Track stored = TrackDbHelper.get(context).getTrack(track.getUUID());
        stored.getPhotoFiles().get(0).setComment("A <b>lake</b> view");
        TrackDbHelper.get(context).update(stored);
        TrackPhoto p = stored.getPhotoFiles().get(0);
        File pf = valnovex.phototracker.utils.FileUtils.getPhotoFile(p.getPhotoFileName(), context);
        System.out.println("DBG file " + pf + " " + pf.length() + " src " + f.length());
        try { System.out.println("DBG bmp " + valnovex.phototracker.utils.BitmapUtils.readBitmap(pf, valnovex.phototracker.utils.BitmapUtils.BitmapQuality.GOOD)); } catch (Exception e) { e.printStackTrace(System.out); }
        System.out.println("DBG handler " + valnovex.phototracker.utils.BitmapHandler.get(context).getBitmap(p, valnovex.phototracker.utils.BitmapUtils.BitmapQuality.GOOD));
        shot(Robolectric.buildActivity(TrackImagesListActivity.class, TrackImagesListActivity.newIntent(track.getUUID(), p.getName(), context)).setup().get(), "gallery");
        shot(Robolectric.buildActivity(TrackImagesPagerActivity.class, TrackImagesPagerActivity.newIntent(track.getUUID(), (ArrayList<TrackPhoto>) stored.getPhotoFiles(), p.getName(), false, context)).setup().get(), "pager");
        shot(Robolectric.buildActivity(PhotoInfoActivity.class, PhotoInfoActivity.newIntent(track.getUUID(), p, context)).setup().get(), "info");
    }

    private void shot(android.app.Activity a, String name) throws Exception {
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        Screenshots.writePng(Screenshots.capture(a), new File("/tmp/photos-" + name + ".png"));
    }
}
