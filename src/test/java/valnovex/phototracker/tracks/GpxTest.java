/*
 * Round-trips a track through GPXUtils.writeTrackToGPX and createTrackFromGPX and checks that
 * points, times to the millisecond, heart rate and a location comment survive. A second test reads
 * GPX written in another app's style, with two segments, time-zone offsets and point extensions,
 * then checks that a truncated file reads as null. Files go to the application's cache directory.
 */
package valnovex.phototracker.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.GPXUtils;

/** Job 15: GPX 1.1 export and import. */
@RunWith(RobolectricTestRunner.class)
public class GpxTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aTrackWrittenToGpxReadsBackWithTheSamePointsTimesAndComments() throws Exception {
        // The user returned here is the one the imported comment is attached to.
        User user = TracksTestSupport.signIn(context);
        Track track = new Track();
        // Both times carry milliseconds (123 and 456), so the exact Date equality checks below
        // fail if the file drops fractions of a second.
        track.setStartTime(new Date(1_700_000_000_123L));
        track.setEndTime(new Date(1_700_000_120_456L));
        track.setComment("Morning walk");
        track.addTrackItem(new TrackLocation(30.3141, 59.9386, 12.5, 5, 0, 0, new Date(1_700_000_000_123L)));
        track.addTrackItem(new TrackLocation(30.3152, 59.9391, 14.0, 5, 121, 0, new Date(1_700_000_060_000L)));
        track.addTrackItem(new TrackLocation(30.3170, 59.9399, 13.2, 5, 0, 0, new Date(1_700_000_120_456L)));
        TrackComment comment = new TrackComment();
        comment.setCommentLocationFlag();
        // The text holds characters XML must escape and a non-ASCII letter, so the read-back
        // equality shows they survive writing and parsing.
        comment.setComment("Bridge <view> & café");
        // The comment has the second point's coordinates and timestamp.
        comment.setLatitude(59.9391);
        comment.setLongitude(30.3152);
        comment.setTimeStamp(new Date(1_700_000_060_000L));
        track.getTrackComments().add(comment);
        File file = new File(context.getCacheDir(), "walk.gpx");

        GPXUtils.writeTrackToGPX(file, track);
        Track read = GPXUtils.createTrackFromGPX(file, context);

        assertEquals(3, read.getTrackData().size());
        // Coordinates and altitude are compared with a 1e-9 tolerance, while timestamps and heart
        // rate must match exactly.
        for (int i = 0; i < 3; i++) {
            TrackLocation expected = track.getTrackData().get(i);
            TrackLocation actual = read.getTrackData().get(i);
            assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-9);
            assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-9);
            assertEquals(expected.getAltitude(), actual.getAltitude(), 1e-9);
            assertEquals(expected.getTimeStamp(), actual.getTimeStamp());
            assertEquals(expected.getHr(), actual.getHr());
        }
        assertEquals(track.getStartTime(), read.getStartTime());
        assertEquals(track.getEndTime(), read.getEndTime());
        assertEquals("Morning walk", read.getComment());
        assertEquals(1, read.getTrackComments().size());
        TrackComment readComment = read.getTrackComments().get(0);
        assertEquals("Bridge <view> & café", readComment.getComment());
        assertEquals(59.9391, readComment.getLatitude(), 1e-9);
        // The imported comment is tied to the new track read from the file and to the signed-in
        // user.
        assertEquals(read.getUUID(), readComment.getTrackUUID());
        assertEquals(user.getUUID(), readComment.getUser().getUUID());
        // The mark set by setCommentLocationFlag comes back as COMMENT_LOCATION through
        // getPhotoName.
        assertEquals(TrackComment.COMMENT_LOCATION, readComment.getPhotoName());
    }

    @Test
    public void gpxOfOtherAppsIsReadSegmentBySegmentWithTheirTimeZonesAndBrokenFilesGiveNull() throws Exception {
        File file = new File(context.getCacheDir(), "other.gpx");
        // Two segments of one point each; only the first has an elevation and heart rate and
        // cadence extensions, and the metadata name differs from the track name.
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n"
                + "<gpx version=\"1.1\" creator=\"x\" xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:tp=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">"
                + "<metadata><name>ignored</name></metadata>"
                + "<trk><name>Ride</name>"
                + "<trkseg><trkpt lat=\"48.1\" lon=\"11.5\"><ele>520</ele><time>2024-05-01T10:00:00+02:00</time>"
                + "<extensions><tp:TrackPointExtension><tp:hr>98</tp:hr><tp:cad>70</tp:cad></tp:TrackPointExtension></extensions></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"48.2\" lon=\"11.6\"><time>2024-05-01T08:05:00.5Z</time></trkpt></trkseg>"
                + "</trk></gpx>").getBytes(StandardCharsets.UTF_8));

        Track read = GPXUtils.createTrackFromGPX(file, context);

        // The track name becomes the comment; the metadata name is not used.
        assertEquals("Ride", read.getComment());
        assertEquals(2, read.getTrackData().size());
        // The +02:00 offset turns 10:00 local into 08:00 UTC, so the second point, 08:05:00.5Z,
        // lands 300500 ms after the first, as the two expected values show.
        assertEquals(1_714_550_400_000L, read.getTrackData().get(0).getTimeStamp().getTime());
        assertEquals(1_714_550_700_500L, read.getTrackData().get(1).getTimeStamp().getTime());
        assertEquals(98, read.getTrackData().get(0).getHr());
        assertEquals(70, read.getTrackData().get(0).getCad());
        assertEquals(520, read.getTrackData().get(0).getAltitude(), 1e-9);
        // The end time is taken from the last point, the second segment's.
        assertEquals(read.getTrackData().get(1).getTimeStamp(), read.getEndTime());

        // An unclosed document makes the import return null.
        Files.write(file.toPath(), "<gpx><trk><trkseg>".getBytes(StandardCharsets.UTF_8));
        assertNull(GPXUtils.createTrackFromGPX(file, context));
    }
}
