/*
 * Turns one Track into RunKeeper's new-activity JSON and posts it with a bearer token off the main
 * thread. setAccessToken must run before export, since post sends whatever mAccessToken holds.
 * export runs toFitnessActivity and post in the background, catches any failure into a message
 * string, and then shows either the success toast or that message. Only the application context is
 * kept, so the pending upload does not hold an Activity.
 */
package valnovex.phototracker.export;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import valnovex.phototracker.R;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Sends a track to RunKeeper as a new fitness activity (Health Graph API): type, start time,
 * duration, distance, notes, the GPS path and the heart rate. The result is shown as a toast.
 */
public class RunKeeperExport {
    private static final String TAG = "RunKeeperExport";
    private static final String URL_FITNESS_ACTIVITIES = "https://api.runkeeper.com/fitnessActivities";
    private static final String CONTENT_TYPE = "application/vnd.com.runkeeper.NewFitnessActivity+json";
    /**
     * Connect and read timeout in milliseconds, 30 s each.
     */
    private static final int TIMEOUT = 30000;

    private final Track mTrack;
    private final Context mContext;
    private String mAccessToken;

    public RunKeeperExport(Track track, Context context) {
        mTrack = track;
        mContext = context.getApplicationContext();
    }

    /**
     * Returns this so the calls can be chained, e.g. new RunKeeperExport(track,
     * context).setAccessToken(token).export().
     */
    public RunKeeperExport setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    /**
     * Uploads in the background; the toast tells whether RunKeeper took the activity.
     */
    public void export() {
        new AsyncTaskRunner<Void>() {
            // Set only when doInBackground fails and read in onPostExecute; null there means the
            // upload went through.
            private String mError;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    post(toFitnessActivity().toString());
                } catch (Exception e) {
                    Log.e(TAG, "export: " + e.getMessage(), e);
                    // Some exceptions carry no message, so their toString text is shown instead of
                    // a null.
                    mError = StringUtils.coalesce(e.getMessage(), e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                if (Utils.isNull(mError)) {
                    ToastUtils.showToastLong(R.string.tracks_runkeeper_uploaded, mContext);
                } else {
                    ToastUtils.showToastLong(mContext.getString(R.string.tracks_runkeeper_failed, mError), mContext);
                }
            }
        }.executeAsync();
    }

    /**
     * Maps the app's track types to RunKeeper activity names; a null type and every type not
     * listed become Other.
     */
    private static String getActivityType(Track.TrackTypes trackType) {
        if (Utils.isNull(trackType)) {
            return "Other";
        }
        switch (trackType) {
            case WALK_TRACK_TYPE:
                return "Walking";
            case RUN_TRACK_TYPE:
                return "Running";
            case BIKE_TRACK_TYPE:
                return "Cycling";
            case SKI_TRACK_TYPE:
                return "Downhill Skiing";
            default:
                return "Other";
        }
    }

    /**
     * Times of the path are seconds from the start; the start time is the local time of the
     * track's time zone.
     */
    private JSONObject toFitnessActivity() throws JSONException {
        // Locale.US keeps English day and month names whatever the device language; when the track
        // has no time zone, the formatter keeps the device's default zone.
        SimpleDateFormat startFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        if (!Utils.isNull(mTrack.getTimeZone())) {
            startFormat.setTimeZone(TimeZone.getTimeZone(mTrack.getTimeZone()));
        }
        long start = mTrack.getStartTime().getTime();
        JSONObject activity = new JSONObject();
        activity.put("type", getActivityType(mTrack.getTrackType()));
        activity.put("start_time", startFormat.format(mTrack.getStartTime()));
        // Duration is the track duration divided by 1000 and distance the track distance
        // multiplied by 1000, both as doubles, e.g. a distance of 5.2 is sent as 5200.0.
        activity.put("duration", mTrack.getDurationTimeStillRunning() / 1000.0);
        activity.put("total_distance", mTrack.getDistance() * 1000.0);
        if (!StringUtils.isNullOrBlank(mTrack.getComment())) {
            activity.put("notes", mTrack.getComment());
        }

        JSONArray path = new JSONArray();
        JSONArray heartRate = new JSONArray();
        if (!Utils.isNull(mTrack.getTrackData())) {
            int count = mTrack.getTrackData().size();
            for (int i = 0; i < count; i++) {
                TrackLocation location = mTrack.getTrackData().get(i);
                // Offset from the start in seconds, e.g. a point 90 500 ms after getStartTime
                // gives 90.5; a point without a time stamp is sent at 0.
                double timestamp = Utils.isNull(location.getTimeStamp()) ? 0 : (location.getTimeStamp().getTime() - start) / 1000.0;
                JSONObject point = new JSONObject();
                point.put("timestamp", timestamp);
                point.put("latitude", location.getLatitude());
                point.put("longitude", location.getLongitude());
                point.put("altitude", location.getAltitude());
                // The first point is start, the last end and the rest gps; three points give
                // start, gps, end, and a single point is only start.
                point.put("type", i == 0 ? "start" : (i == count - 1 ? "end" : "gps"));
                path.put(point);
                // Heart rate entries exist only for points with a positive reading and reuse the
                // path point's offset; the heart_rate key is left out when no point has one.
                if (location.getHr() > 0) {
                    heartRate.put(new JSONObject().put("timestamp", timestamp).put("heart_rate", location.getHr()));
                }
            }
        }
        activity.put("path", path);
        if (heartRate.length() > 0) {
            activity.put("heart_rate", heartRate);
        }
        activity.put("post_to_facebook", false);
        activity.put("post_to_twitter", false);
        return activity;
    }

    /**
     * RunKeeper answers 201 Created for a new activity; anything else is an error.
     */
    private void post(String body) throws IOException {
        // Timeouts are set before any request is made; disconnect in finally releases the
        // connection on success and on every thrown error.
        HttpURLConnection connection = (HttpURLConnection) new URL(URL_FITNESS_ACTIVITIES).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any code other than 201 puts the error body, or an empty string when there is none,
            // into the IOException so export can show it.
            if (code != HttpURLConnection.HTTP_CREATED) {
                InputStream in = connection.getErrorStream();
                String answer = Utils.isNull(in) ? StringUtils.EMPTY_STRING : UrlUtils.getStringFromStream(new InputStreamReader(in, StandardCharsets.UTF_8));
                throw new IOException("RunKeeper HTTP " + code + " " + answer);
            }
        } finally {
            connection.disconnect();
        }
    }
}
