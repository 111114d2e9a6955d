/*
 * Converts between GPX 1.1 files and the Track model. Reading walks a namespace-aware pull parser,
 * builds one TrackLocation per trkpt and one TrackComment per wpt from their child elements, then
 * fills in missing point times and sets the track's state flags. When no user is signed in, the
 * waypoints are dropped. Writing puts active location comments out as waypoints and all points
 * into a single segment, with times in UTC. A failed read gives null, and a failed write deletes
 * the partly written file.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;

/**
 * Reads and writes GPX 1.1: the track points (trk/trkseg/trkpt with ele, time and the Garmin
 * heart rate / cadence extension) and the location comments as waypoints (wpt).
 */
public class GPXUtils {
    private static final String TAG = "GPXUtils";

    /**
     * GPX_NS is the default namespace of written files. GPXTPX_NS holds the hr and cad extension
     * elements under the gpxtpx prefix.
     */
    private static final String GPX_NS = "http://www.topografix.com/GPX/1/1";
    private static final String GPXTPX_NS = "http://www.garmin.com/xmlschemas/TrackPointExtension/v1";
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // region Reading
    /**
     * A track with the file's points (all segments in order) and its waypoints as location
     * comments of the current user. The name of the first trk becomes the comment. Gives null
     * when the file cannot be read or holds no track point.
     */
    public static Track createTrackFromGPX(File file, Context context) {
        Track track = new Track();
        List<TrackLocation> trackData = new ArrayList<>();
        List<TrackComment> trackComments = new ArrayList<>();
        User user = CurrentUser.get(context).getCurrentUser();

        try (InputStream inputStream = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces processed, getName returns local names, so gpxtpx:hr and plain hr
            // both match "hr" whatever prefix the file uses.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(inputStream, null);

            TrackLocation point = null;
            TrackComment waypoint = null;
            boolean inTrack = false;
            // point and waypoint hold the element being built between its start and end tags.
            // Child elements such as time and name go to whichever is open, and the point takes
            // precedence.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "trk":
                            inTrack = true;
                            break;
                        case "trkpt":
                            // TrackLocation takes longitude before latitude, and a missing
                            // attribute gives 0. The time is cleared so that a trkpt without a
                            // time element can be recognized later.
                            point = new TrackLocation(parseDouble(parser.getAttributeValue(null, "lon")),
                                    parseDouble(parser.getAttributeValue(null, "lat")));
                            point.setTimeStamp(null);
                            break;
                        case "wpt":
                            waypoint = new TrackComment();
                            waypoint.setLatitude(parseDouble(parser.getAttributeValue(null, "lat")));
                            waypoint.setLongitude(parseDouble(parser.getAttributeValue(null, "lon")));
                            break;
                        case "ele":
                            // nextText consumes the element's text and its end tag. An elevation
                            // outside a trkpt, such as in a wpt, is read and dropped.
                            if (!Utils.isNull(point)) point.setAltitude(parseDouble(parser.nextText()));
                            break;
                        case "time":
                            Date time = parseTime(parser.nextText());
                            if (!Utils.isNull(point)) point.setTimeStamp(time);
                            else if (!Utils.isNull(waypoint)) waypoint.setTimeStamp(time);
                            break;
                        case "hr":
                            // Heart rate and cadence are parsed as doubles and truncated, so
                            // "72.9" gives 72.
                            if (!Utils.isNull(point)) point.setHr((long) parseDouble(parser.nextText()));
                            break;
                        case "cad":
                            if (!Utils.isNull(point)) point.setCad((long) parseDouble(parser.nextText()));
                            break;
                        case "name":
                            String name = parser.nextText();
                            if (!Utils.isNull(waypoint)) {
                                // A waypoint keeps its first name, while a non-blank desc always
                                // replaces it, so desc wins over name in either order.
                                if (Utils.isNull(waypoint.getComment())) waypoint.setComment(name);
                            } else if (inTrack && Utils.isNull(point) && Utils.isNull(track.getComment())) {
                                track.setComment(name);
                            }
                            break;
                        case "desc":
                            String desc = parser.nextText();
                            if (!Utils.isNull(waypoint) && !StringUtils.isNullOrBlank(desc)) waypoint.setComment(desc);
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    switch (parser.getName()) {
                        case "trk":
                            inTrack = false;
                            break;
                        case "trkpt":
                            // Points from every trk and trkseg are appended to one list in file
                            // order, so several segments merge into one track.
                            trackData.add(point);
                            point = null;
                            break;
                        case "wpt":
                            trackComments.add(waypoint);
                            waypoint = null;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any I/O or parse failure abandons the whole file, including a non-numeric coordinate
            // thrown by parseDouble.
            Log.e(TAG, "createTrackFromGPX: " + e.getMessage(), e);
            return null;
        }
        // A file with only waypoints, or with nothing at all, gives null.
        if (trackData.isEmpty()) {
            return null;
        }

        // Points without a time get the time of the point before them (or the file's first time).
        Date lastTime = null;
        // The first known time seeds the fill, so leading points without a time take it. When no
        // point has a time, the current time is used for all of them.
        for (TrackLocation item : trackData) {
            if (!Utils.isNull(item.getTimeStamp())) {
                lastTime = item.getTimeStamp();
                break;
            }
        }
        if (Utils.isNull(lastTime)) {
            lastTime = new Date();
        }
        // For times null, T1, null, T2 this loop gives T1, T1, T1, T2. Each point also stores its
        // final time in milliseconds as its original time, is linked to the new track's UUID and
        // is marked unsaved.
        for (TrackLocation item : trackData) {
            if (Utils.isNull(item.getTimeStamp())) {
                item.setTimeStamp(lastTime);
            }
            lastTime = item.getTimeStamp();
            item.setOriginalTime(lastTime.getTime());
            item.setTrackUUID(track.getUUID());
            item.setSaved(false);
        }

        track.setTrackData(trackData);
        // Start and end come from the first and last points after the fill, so neither is null.
        // Points are not sorted, so a file out of time order keeps its order.
        track.setStartTime(trackData.get(0).getTimeStamp());
        track.setEndTime(trackData.get(trackData.size() - 1).getTimeStamp());
        track.setTimeZone(TimeZone.getDefault().getID());
        track.setActive(DbSchema.ACTIVE);
        track.setSync(DbSchema.NOT_SYNC);
        track.setOnline(DbSchema.OFFLINE);

        // A comment belongs to a user, so waypoints are kept only when someone is signed in.
        List<TrackComment> comments = new ArrayList<>();
        if (!Utils.isNull(user)) {
            for (TrackComment comment : trackComments) {
                comment.setTrackUUID(track.getUUID());
                comment.setUser(user);
                comment.setCommentLocationFlag();
                // A waypoint without its own time takes the track's start time.
                comment.setTimeStamp(Utils.coalesce(comment.getTimeStamp(), track.getStartTime()));
                comment.setTimeZone(track.getTimeZone());
                comment.setActive(DbSchema.ACTIVE);
                comment.setSync(DbSchema.NOT_SYNC);
                comments.add(comment);
            }
        }
        track.setTrackComments(comments);
        return track;
    }

    private static double parseDouble(String value) {
        if (StringUtils.isNullOrBlank(value)) {
            return 0;
        }
        // Unlike DecimalUtils.parseDouble, non-numeric text throws here, and the caller's catch
        // turns that into a failed read. Blank text gives 0.
        return Double.parseDouble(value.trim());
    }

    /**
     * xsd:dateTime with any number of second fractions and a Z or +hh:mm zone; a time without a
     * zone is taken as UTC.
     */
    private static Date parseTime(String value) {
        if (StringUtils.isNullOrBlank(value)) {
            return null;
        }
        String text = value.trim();
        String zone = "Z";
        // The search starts at index 10 to skip the hyphens of the yyyy-MM-dd part. The furthest
        // of the first Z, + or - found after that marks the zone.
        int zoneStart = Math.max(text.indexOf('Z', 10), Math.max(text.indexOf('+', 10), text.indexOf('-', 10)));
        if (zoneStart > 0) {
            zone = text.substring(zoneStart);
            text = text.substring(0, zoneStart);
        }
        String fraction = "000";
        int dot = text.indexOf('.');
        if (dot > 0) {
            // The fraction is padded or cut to three digits, so .5 gives 500 and .123456 gives 123
            // milliseconds.
            fraction = (text.substring(dot + 1) + "000").substring(0, 3);
            text = text.substring(0, dot);
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
            // XXX accepts Z or an offset such as +02:00, and a value without a zone gets Z, so it
            // is read as UTC. A parse failure gives null, which the point time fill then replaces.
            return format.parse(text + "." + fraction + ("Z".equals(zone) ? "Z" : zone));
        } catch (Exception e) {
            Log.e(TAG, "parseTime: " + value);
            return null;
        }
    }
    // endregion

    // region Writing
    /**
     * Writes the track's points as one segment and its active location comments as waypoints.
     */
    public static void writeTrackToGPX(File file, Track track) {
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        // Formatting in UTC makes the literal Z in TIME_FORMAT accurate.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (OutputStream outputStream = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outputStream, "UTF-8");
            serializer.startDocument("UTF-8", null);
            // Prefixes are declared before the root tag so their namespace declarations land on
            // gpx. GPX elements get no prefix, and the extensions use gpxtpx.
            serializer.setPrefix("", GPX_NS);
            serializer.setPrefix("gpxtpx", GPXTPX_NS);
            serializer.startTag(GPX_NS, "gpx");
            serializer.attribute(null, "version", "1.1");
            serializer.attribute(null, "creator", "PhotoTracker");

            serializer.startTag(GPX_NS, "metadata");
            writeTime(serializer, track.getStartTime(), timeFormat);
            serializer.endTag(GPX_NS, "metadata");

            if (!Utils.isNull(track.getTrackComments())) {
                for (TrackComment comment : track.getTrackLocationComments()) {
                    // Only an explicit non-ACTIVE flag skips a comment; a comment with a null flag
                    // is still written.
                    if (!Utils.isNull(comment.getActive()) && !DbSchema.ACTIVE.equals(comment.getActive())) {
                        continue;
                    }
                    serializer.startTag(GPX_NS, "wpt");
                    serializer.attribute(null, "lat", String.valueOf(comment.getLatitude()));
                    serializer.attribute(null, "lon", String.valueOf(comment.getLongitude()));
                    writeTime(serializer, comment.getTimeStamp(), timeFormat);
                    writeText(serializer, "desc", comment.getComment());
                    serializer.endTag(GPX_NS, "wpt");
                }
            }

            serializer.startTag(GPX_NS, "trk");
            // A blank track comment writes no name element, because writeText and writeTime omit
            // empty values rather than writing empty tags.
            writeText(serializer, "name", track.getComment());
            serializer.startTag(GPX_NS, "trkseg");
            if (!Utils.isNull(track.getTrackData())) {
                for (TrackLocation location : track.getTrackData()) {
                    if (Utils.isNull(location)) continue;
                    serializer.startTag(GPX_NS, "trkpt");
                    serializer.attribute(null, "lat", String.valueOf(location.getLatitude()));
                    serializer.attribute(null, "lon", String.valueOf(location.getLongitude()));
                    writeText(serializer, "ele", String.valueOf(location.getAltitude()));
                    writeTime(serializer, location.getTimeStamp(), timeFormat);
                    // The extension block is written only when heart rate or cadence is positive,
                    // and each value only when it is positive, so zeros never appear in the file.
                    if (location.getHr() > 0 || location.getCad() > 0) {
                        serializer.startTag(GPX_NS, "extensions");
                        serializer.startTag(GPXTPX_NS, "TrackPointExtension");
                        if (location.getHr() > 0) {
                            serializer.startTag(GPXTPX_NS, "hr").text(String.valueOf(location.getHr())).endTag(GPXTPX_NS, "hr");
                        }
                        if (location.getCad() > 0) {
                            serializer.startTag(GPXTPX_NS, "cad").text(String.valueOf(location.getCad())).endTag(GPXTPX_NS, "cad");
                        }
                        serializer.endTag(GPXTPX_NS, "TrackPointExtension");
                        serializer.endTag(GPX_NS, "extensions");
                    }
                    serializer.endTag(GPX_NS, "trkpt");
                }
            }
            serializer.endTag(GPX_NS, "trkseg");
            serializer.endTag(GPX_NS, "trk");
            serializer.endTag(GPX_NS, "gpx");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            Log.e(TAG, "writeTrackToGPX: " + e.getMessage(), e);
            // By the time this runs, try-with-resources has already closed the stream, so the
            // partial file can be deleted.
            if (file.exists() && !file.delete()) {
                Log.e(TAG, "writeTrackToGPX: could not delete incomplete file " + file.getPath());
            }
        }
    }

    private static void writeTime(XmlSerializer serializer, Date time, SimpleDateFormat timeFormat) throws Exception {
        if (!Utils.isNull(time)) {
            writeText(serializer, "time", timeFormat.format(time));
        }
    }

    private static void writeText(XmlSerializer serializer, String tag, String text) throws Exception {
        if (!StringUtils.isNullOrBlank(text)) {
            serializer.startTag(GPX_NS, tag).text(text).endTag(GPX_NS, tag);
        }
    }
    // endregion
}
