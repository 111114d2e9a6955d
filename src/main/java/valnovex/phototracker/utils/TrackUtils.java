/*
 * Static helpers for tracks. They add a location comment through an input dialog, store it locally
 * and upload it when the track has a server timestamp. They copy a picked photo into app storage
 * and geotag it, format distances, and find the locale of the user behind a message, comment or
 * track. They also build share intents for locations, tracks and users, where track and user
 * sharing first pass the pro check and need a current user. The badge counter methods read a
 * counter from Settings, pass it to a database count query and store the result back.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.util.Debug;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.PhotoTrackerBackend;
import valnovex.phototracker.backend.SyncUploadHelper;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.TrackCommentHelper;
import valnovex.phototracker.service.GPSBaseProvider;
import valnovex.phototracker.service.TrackerLocationServicesHelper;

public class TrackUtils {
    private static final String TAG = "TrackUtils";
    /**
     * Distances get three decimals here and two in the short format. A value of 1.23456 becomes
     * "1.235" or "1.23", formatted in the default locale.
     */
    private static final String DISTANCE_COVERED_FORMAT = "%.03f";
    private static final String DISTANCE_COVERED_SHORT_FORMAT = "%.02f";

    /**
     * Returns without calling the callback when the track or context is null. The same happens
     * when the user cancels or enters a blank comment, so the caller gets no signal in those
     * cases.
     */
    public static void addLocationComment(final Track track, final double latitude, final double longitude, final Context context,
                                          final SyncUploadHelper.OnFinished callback) {

        if (Utils.isNull(track) ||
                Utils.isNull(context)) return;
        // The dialog title is the point's coordinates from GpsUtils.formatGoogleMap. The input
        // starts empty.
        MessageUtils.showInputTextDialog(String.format("%s", GpsUtils.formatGoogleMap(latitude, longitude, true)),
                StringUtils.EMPTY_STRING, context.getString(R.string.comment_hint),
                R.drawable.ic_comment, null, context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }

                    @Override
                    public void onOKPressed(String comment) {
                        if(StringUtils.isNullOrBlank(comment)) return;
                        TrackComment trackComment = TrackCommentHelper.createCommentObject(track.getUUID(), comment,
                                "COMMENT_LOCATION", latitude, longitude, context);
                        if(Utils.isNull(trackComment))
                            return;
                        // The comment is saved locally before any upload is attempted, so it stays
                        // stored even when the upload later fails.
                        CommentDbHelper.get(context).insert(trackComment);
                        // A non-null, non-zero server timestamp is the sign that the track exists
                        // on the server. Only then is an upload started. Otherwise the callback
                        // gets the local comment straight away.
                        if (!Utils.isNull(track.getServerTimeStamp()) &&
                                track.getServerTimeStamp() != 0) {
                            startUploadCommentToTravelTracker(trackComment, context, callback);
                        }
                        else {
                            callback.onCompleted(trackComment);
                        }
                    }
                });
    }

    /**
     * Copies the file behind the URI into a new photo file and appends a TrackPhoto to the given
     * list. The caller must persist the list. When the path cannot be resolved or the copy fails,
     * nothing is added.
     */
    public static void attachPhotoFile(final List<TrackPhoto> trackPhotos, final Uri uri,
                                       final TrackLocation trackLocation, final Context context) {
        if(Utils.isNull(trackPhotos) ||
                Utils.isNull(uri) ||
                Utils.isNull(context))
            return;

        String sourceFileName = FileUtils.getPathFromUri(context, uri);
        if(StringUtils.isNullOrBlank(sourceFileName)) return;

        File fileSrc = new File(sourceFileName);
        String destFileName = Track.getNewPhotoFileName();
        File fileDst = FileUtils.getPhotoFile(destFileName, context);

        try {
            // FileUtils.copy takes the destination first and the source second.
            FileUtils.copy(fileDst, fileSrc);
        } catch (IOException e) {
            // A failed copy is shown to the user and ends the method, so no photo entry points at
            // a missing file.
            MessageUtils.showMessageBox("Attach file Error", e.getMessage(), context);
            return;
        }
        if(Utils.isNull(fileDst)) return;
        TrackLocation geoLocation = GeoTagUtils.getGeoTag(fileDst, context);
        // The photo's own geotag wins. When it has none, or only an error location, the given
        // track location is used and written into the copied file so the file and the list entry
        // agree.
        if (Utils.isNull(geoLocation) || geoLocation.isErrorLocation()) {
            geoLocation = trackLocation;
            GeoTagUtils.setGeoTag(fileDst, geoLocation);
        }
        // The entry stores the generated file name rather than the full path. Before that, the
        // media scanner is told about the new file's absolute path.
        trackPhotos.add(new TrackPhoto(destFileName, geoLocation));
        MediaScannerUtils.scanFileMedia(fileDst.getAbsolutePath(), context);
    }

    /**
     * Uses the track's last recorded location as the fallback geotag. The track is written to the
     * database even when the attach step added nothing.
     */
    public static void attachPhotoFile(final Track track, final Uri uri, final Context context) {
        if(Utils.isNull(track)) return;
        attachPhotoFile(track.getPhotoFiles(), uri, track.getLastTrackItem(), context);
        TrackDbHelper.get(context).update(track);
    }

    public static double distanceBetween(final GeoPoint start, final GeoPoint end)
    {
        // A null point yields a distance of 0 instead of an exception.
        if(Utils.isNull(start) || Utils.isNull(end)) return 0;
        return start.distanceToAsDouble(end);
    }

    public static String getDistanceFormatted(final Double distance, final Context context) {
        // The value goes through MetricsUtils.toMiles before formatting. The two overloads below
        // read the distance from the track.
        return String.format(DISTANCE_COVERED_FORMAT, MetricsUtils.toMiles(distance, context));
    }

    public static String getDistanceFormatted(final Track track, final Context context) {
        return String.format(DISTANCE_COVERED_FORMAT, MetricsUtils.toMiles(track.getDistance(), context));
    }

    public static String getDistanceShortFormatted(final Track track, final Context context) {
        return String.format(DISTANCE_COVERED_SHORT_FORMAT, MetricsUtils.toMiles(track.getDistance(), context));
    }

    /**
     * Returns an empty string for a null message. Otherwise it returns the language code of the
     * locale that getMessageLocale resolves.
     */
    public static String getMessageLanguage(final Message message, final Context context) {
        if(Utils.isNull(message)) {
            return StringUtils.EMPTY_STRING;
        }
        return getMessageLocale(message, context).getLanguage();
    }

    /**
     * Starts from the device default locale. It switches to the sender's stored locale only when
     * the sender is found in the local user table by UUID.
     */
    public static Locale getMessageLocale(final Message message, final Context context) {
        Locale messageLocale = Locale.getDefault();
        if(Utils.isNull(message) ||
                Utils.isNull(context) ||
                Utils.isNull(message.getFromUser())) {
            return messageLocale;
        }

        User fromUser = UserDbHelper.get(context).getUserById(message.getFromUser().getUUID());
        if(!Utils.isNull(fromUser)) {
            messageLocale = LocaleHelper.getLocaleByCode(fromUser.getLocale());
        }
        return messageLocale;
    }

    public static String getTrackCommentLanguage(final TrackComment trackComment, final Context context) {
        if(Utils.isNull(trackComment)) {
            return StringUtils.EMPTY_STRING;
        }
        return getTrackCommentLocale(trackComment, context).getLanguage();
    }

    /**
     * Same lookup as for messages, but keyed on the comment's author.
     */
    public static Locale getTrackCommentLocale(final TrackComment trackComment, final Context context) {
        Locale messageLocale = Locale.getDefault();
        if(Utils.isNull(trackComment) ||
                Utils.isNull(context) ||
                Utils.isNull(trackComment.getUser())) {
            return messageLocale;
        }

        User fromUser = UserDbHelper.get(context).getUserById(trackComment.getUser().getUUID());
        if(!Utils.isNull(fromUser)) {
            messageLocale = LocaleHelper.getLocaleByCode(fromUser.getLocale());
        }
        return messageLocale;
    }

    /**
     * Never returns null: a null list gives an empty list. Null entries are skipped, so the result
     * can be shorter than the input, and altitude is dropped.
     */
    public static List<LatLng> getTrackDataAsLatLng(final List<TrackLocation> data) {
        List<LatLng> latLngData = new ArrayList<LatLng>();
        if(Utils.isNull(data))
            return latLngData;
        for(TrackLocation track : data) {
            if(Utils.isNull(track))
                continue;
            latLngData.add(new LatLng(track.getLatitude(), track.getLongitude()));
        }
        return latLngData;
    }

    public static String getTrackLanguage(Track track, Context context) {
        if(Utils.isNull(track)) {
            return StringUtils.EMPTY_STRING;
        }
        return getTrackLocale(track, context).getLanguage();
    }

    /**
     * Unlike the message and comment variants, this one also requires the stored locale to be
     * non-null before converting it. It falls back to the device default otherwise.
     */
    public static Locale getTrackLocale(Track track, Context context) {
        Locale messageLocale = Locale.getDefault();
        if(Utils.isNull(track) ||
                Utils.isNull(context) ||
                Utils.isNull(track.getUserUUID())) {
            return messageLocale;
        }

        User trackUser = UserDbHelper.get(context).getUserById(track.getUserUUID());
        if(!Utils.isNull(trackUser) &&
                !Utils.isNull(trackUser.getLocale())) {
            messageLocale = LocaleHelper.getLocaleByCode(trackUser.getLocale());
        }
        return messageLocale;
    }

    /**
     * Editing is allowed only when a current user exists and that user's UUID equals the track
     * owner's UUID. A null track or context gives false.
     */
    public static boolean isCurrentUserCanEditTrack(final Track track, final Context context) {
        if(Utils.isNull(track) ||
                Utils.isNull(context)) return false;
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if(Utils.isNull(currentUser))
            return false;
        return currentUser.getUUID().equals(track.getUserUUID());
    }

    /**
     * Receives the position found by retrieveCurrentLocation as an osmdroid GeoPoint.
     */
    public interface GeoLocationListener {
        public void onLocationChanged(GeoPoint location);
    }

    /**
     * The listener is never called when the context is null or when the location services check
     * fails. Those cases return silently.
     */
    public static void retrieveCurrentLocation(final Context context, final GeoLocationListener listener) {
        if(Utils.isNull(context)) return;
        if(!TrackerLocationServicesHelper.checkLocationServices(context, true))
            return;

        GPSBaseProvider gpsProvider = GPSBaseProvider.buildGPSProvider(context);
        gpsProvider.retrieveCurrentGPSLocation(new GPSBaseProvider.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Only latitude and longitude are carried over from the Android Location.
                listener.onLocationChanged(new GeoPoint(location.getLatitude(), location.getLongitude()));
            }
        });
    }

    /**
     * Does nothing if any argument is null.
     */
    public static void shareGeoLocation(final Double lat, final Double lon, final Context context) {
        if(Utils.isNullVarArgs(lat, lon, context)) return;
        try {
            // The point is used both as the map centre and as the query, so a map app both shows
            // and marks it. For 48.85 and 2.35 the URI is "geo:48.85,2.35?q=48.85,2.35".
            String uriString = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon;
            Intent mapShareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            context.startActivity(Intent.createChooser(mapShareIntent, context.getResources().getString(R.string.share_location_title)));
        }
        catch (Exception ex) {
            // Any failure to start the chooser is only logged, so the user sees no error.
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Shares nothing when the track has no recorded locations.
     */
    public static void shareLastLocation(final Track track, final Context context) {
        if(Utils.isNull(track) ||
                Utils.isNull(context)) return;
        TrackLocation trackLocation = track.getLastTrackItem();
        if(Utils.isNull(trackLocation)) return;
        shareGeoLocation(trackLocation.getLatitude(), trackLocation.getLongitude(), context);
    }

    @Deprecated
    public static void shareLocation(final double latitude, final double longitude, final Context context) {
        if(Utils.isNull(context)) return;

        try {
            // Sends the point as plain text for any app that accepts text.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, GpsUtils.formatGoogleMap(latitude, longitude, false));
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_location_title)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    public static void shareLocation(final TrackComment trackComment, final Context context) {
        if(Utils.isNull(trackComment)) return;
        shareGeoLocation(trackComment.getLatitude(), trackComment.getLongitude(), context);
    }

    /**
     * Non-pro installs get the upgrade dialog instead of a share.
     */
    public static void shareTrack(final Track track, final Context context) {
        if(Utils.isNull(track) ||
                Utils.isNull(context)) return;
        if(!ProtectUtils.isProLegalVersion(context)) {
            GetProVersionHelper.showDialog(context);
            return;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        // The current user's locale goes into the link, so sharing stops when there is no current
        // user.
        if(Utils.isNull(currentUser)) return;
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, track.getComment());
            // The link carries the track UUID, the map smoothing setting and the sharer's locale,
            // each URI-encoded. With smoothing on, the link contains "&smooth_track=true".
            intent.putExtra(Intent.EXTRA_TEXT,
                    PhotoTrackerBackend.URL_MAP_TRACK +
                            "?track_id=" + Uri.encode(track.getUUID().toString()) +
                            "&smooth_track=" + Uri.encode(Boolean.valueOf(Settings.get(context).isMapSmoothTrack()).toString()) +
                            "&locale=" + Uri.encode(currentUser.getLocale()));
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_title)));
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    public static void shareUser(final User user, final Context context) {
        if(Utils.isNull(user) ||
                Utils.isNull(context)) return;
        if(!ProtectUtils.isProLegalVersion(context)) {
            GetProVersionHelper.showDialog(context);
            return;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if(Utils.isNull(currentUser)) return;
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The subject is the user's full name, or the user name when coalesce skips the full
            // name.
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    StringUtils.coalesce(user.getFullName(), user.getName()));
            intent.putExtra(Intent.EXTRA_TEXT,
                    PhotoTrackerBackend.URL_GET_USER +
                            "?user_uuid=" + Uri.encode(user.getUUID().toString()));
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_title)));
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Completes through onCompleted even when it cannot upload. With no connection, no current
     * user or a failed upload, the callback gets the unsynced local comment. Callers therefore
     * never see onFailed from here.
     */
    private static void startUploadCommentToTravelTracker(final TrackComment trackComment, final Context context,
                                                          final SyncUploadHelper.OnFinished callback) {
        if(Utils.isNull(trackComment) ||
                Utils.isNull(context)) return;
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if(!ConnectivityStatus.isConnected(context) ||
                Utils.isNull(currentUser)) {
            if(!Utils.isNull(callback)) {
                callback.onCompleted(trackComment);
            }
            return;
        }
        SyncUploadHelper.startUploadCommentsToTravelTracker(ListUtils.createSingeObjectArrayList(trackComment),
                context, new SyncUploadHelper.OnFinished() {
            @Override
            public void onCompleted(TrackComment _trackComment) {
                // On success the comment returned by the upload is forwarded, not the local one.
                if(!Utils.isNull(callback)) {
                    callback.onCompleted(_trackComment);
                }
            }
            @Override
            public void onFailed(String message) {
                if(!Utils.isNull(callback)) {
                    callback.onCompleted(trackComment);
                }
            }
        });
    }

    /**
     * Unlike getTrackDataAsLatLng, this keeps the altitude.
     */
    public static GeoPoint toGeoPoint(TrackLocation trackLocation) {
        if(Utils.isNull(trackLocation)) return null;
        // A null location gives null.
        return new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude(), trackLocation.getAltitude());
    }

    /**
     * The stored feed counter is passed as the argument of the count query. The query's result
     * replaces the stored counter.
     */
    public static void updateFeedCounterSetting(final Context context) {
        if(Utils.isNull(context))
            return;
        long counter = Settings.get(context).getBadgeFeedCounter();
        long counterNew = TrackDbHelper.get(context).getFeedCount(counter);
        Settings.get(context).setBadgeFeedCounter(counterNew);
    }

    public static void updateFriendsCounterSetting(final Context context) {
        if(Utils.isNull(context))
            return;
        long counter = Settings.get(context).getBadgeFriendsCounter();
        long counterNew = FriendDbHelper.get(context).getFriendsCount(counter);
        Settings.get(context).setBadgeFriendsCounter(counterNew);
    }

    public static void updateTrackListCounterSetting(final Context context) {
        if(Utils.isNull(context))
            return;
        long counter = Settings.get(context).getBadgeTracksCounter();
        // The first argument of the tracks count query is left null. The stored tracks counter is
        // passed as the second.
        long counterNew = TrackDbHelper.get(context).getTracksCount(null, counter);
        Settings.get(context).setBadgeTracksCounter(counterNew);
    }
}
