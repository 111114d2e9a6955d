/*
 * Stores a track and an attachment file, then creates a backup through the confirmation dialog
 * while BackupManagerActivity is open, and checks that the backup is shared and listed. It then
 * deletes the database and the file, restores the backup, and reads both back. The first backup
 * attempt lacks storage permission and only asks for it, so the test grants the declared
 * permissions and confirms a second time. Singletons are reset before the test so Settings and the
 * database helpers use this test's Application.
 */
package valnovex.phototracker.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.BackupManagerActivity;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.BackupUtils;
import valnovex.phototracker.utils.BackupUtilsHelper;
import valnovex.phototracker.utils.FileUtils;

/** Backup manager (job 56): a backup is listed, shared, and restored into a fresh database with its tracks. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // Without this reset, a helper made in an earlier test would still point at that test's
        // data directory, and the restore would be checked against the wrong database.
        AppSingletons.reset();
    }

    /** What the system grants when the user allows a request: the asked permissions that the manifest declares. */
    private void allowRequestedPermissions(Activity activity) throws Exception {
        // Permissions the manifest declares, read with GET_PERMISSIONS; any requested permission
        // missing from this list stays denied.
        List<String> declared = Arrays.asList(mApp.getPackageManager()
                .getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The request the activity made during the refused first backup attempt.
        for (String permission : shadowOf(activity).getLastRequestedPermission().requestedPermissions) {
            if (declared.contains(permission)) {
                shadowOf(mApp).grantPermissions(permission);
            }
        }
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void backupIsRestoredIntoAFreshDatabaseWithItsTracksAndAttachments() throws Exception {
        Track track = new Track();
        // Start and end are 600000 ms, ten minutes, apart, the same instants as the two points'
        // timestamps.
        track.setStartTime(new Date(1_700_000_000_000L));
        track.setEndTime(new Date(1_700_000_600_000L));
        track.setActive(DbSchema.ACTIVE);
        track.setComment("Alps crossing");
        track.addTrackItem(new TrackLocation(7.65, 45.97, 2100, 5, new Date(1_700_000_000_000L)));
        // The second point has altitude 2300, which the test later reads back as the last item's
        // altitude.
        track.addTrackItem(new TrackLocation(7.66, 45.98, 2300, 5, new Date(1_700_000_600_000L)));
        track.recalculateTotals();
        TrackDbHelper.get(mApp).insert(track);
        // This file is the attachment whose bytes must survive the round trip; it is deleted
        // before the restore.
        File photo = new File(FileUtils.getAttachmentDirectory(mApp), "IMG_1.jpg");
        byte[] content = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(photo.toPath(), content);

        try (ActivityController<BackupManagerActivity> controller =
                     Robolectric.buildActivity(BackupManagerActivity.class, BackupManagerActivity.newIntent(mApp)).setup()) {
            Activity activity = controller.get();
            // Setting this to true before the call is what makes backupDbConfirm show the dialog
            // that pressOk answers.
            Settings.get(mApp).setAskBackupCreation(true);
            BackupUtilsHelper.backupDbConfirm("Backup", activity);
            pressOk(); // "with attachments": without storage access the permissions are asked for instead
            // The refused attempt leaves no backup under the "Travel tracker" name.
            assertTrue(BackupUtils.getBackupFileNames("Travel tracker", mApp).isEmpty());
            allowRequestedPermissions(activity);
            BackupUtilsHelper.backupDbConfirm("Backup", activity);
            pressOk();
            // After the permissions are granted, the second confirmation yields exactly one
            // backup.
            List<String> backups = BackupUtils.getBackupFileNames("Travel tracker", mApp);
            assertEquals(1, backups.size());
            String backup = backups.get(0);
            // The finished backup is offered for sharing as ACTION_SEND_MULTIPLE, carrying two
            // streams.
            Intent share = shadowOf(mApp).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

            // Pausing and resuming the activity makes it show its list again, now with the new
            // backup as the only row.
            controller.pause().resume();
            idle();
            ViewGroup rows = activity.findViewById(R.id.content_frame);
            assertEquals(1, rows.getChildCount());
            assertEquals(backup, ((TextView) rows.getChildAt(0).findViewById(R.id.file_text_view)).getText().toString());

            // a fresh database and no attachments
            DbSchemaHelper.get(mApp).closeOperationDatabase();
            // Closing the operation database before deleting it drops the open handle; getTrack
            // below must then find nothing, proving the data is gone.
            mApp.deleteDatabase(DbSchemaHelper.DATABASE_NAME);
            assertTrue(photo.delete());
            assertNull(TrackDbHelper.get(mApp).getTrack(track.getUUID()));

            // A one-element array, because the anonymous callback cannot assign a captured local.
            boolean[] completed = {false};
            BackupUtilsHelper.restoreDbByFileName(backup, activity, new BackupUtilsHelper.OnCallback() {
                @Override
                public void OnCancel() {
                }

                @Override
                public void OnCompleted() {
                    completed[0] = true;
                }
            });
            // The restore asks for confirmation too; after pressOk has idled the looper,
            // OnCompleted must already have run.
            pressOk();
            assertTrue(completed[0]);
        }
        // Read after the controller has closed, so the check goes through the restored database
        // file.
        Track restored = TrackDbHelper.get(mApp).getTrack(track.getUUID());
        assertNotNull(restored);
        assertEquals("Alps crossing", restored.getComment());
        assertEquals(2300, restored.getLastTrackItem().getAltitude(), 1e-9);
        // The attachment comes back with exactly the bytes written before the backup.
        assertArrayEquals(content, Files.readAllBytes(photo.toPath()));
    }
}
