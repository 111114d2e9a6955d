/*
 * Shows one track photo's image above a text list of its details. onCreate reads the track UUID
 * and the photo from the intent and swaps in the track's stored copy through getStoredPhoto. It
 * then starts an asynchronous image load and fills the text view from getInfoText. getInfoText
 * builds the text through appendLine, which drops every field whose value is blank, so the text
 * holds only what the photo actually has.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.FileTrackUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * The details of one track photo: where and when it was taken, its file and its photo-cloud ids.
 */
public class PhotoInfoActivity extends BaseActivity {

    /**
     * Both extras are read back as Serializable values in onCreate, so newIntent must store the
     * photo as a Serializable too.
     */
    private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";
    private static final String EXTRA_TRACK_PHOTO = "phototracker.track_photo";

    public static Intent newIntent(UUID trackUUID, TrackPhoto trackPhoto, Context context) {
        Intent intent = new Intent(context, PhotoInfoActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, trackUUID);
        intent.putExtra(EXTRA_TRACK_PHOTO, trackPhoto);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar can be null, for example under a theme without one, so the up arrow and
        // the title are set only when it exists.
        if (!Utils.isNull(getSupportActionBar())) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.photos_menu_info);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // A missing extra is read as null, and getStoredPhoto then returns that null unchanged.
        TrackPhoto photo = getStoredPhoto((UUID) getIntent().getSerializableExtra(EXTRA_TRACK_UUID),
                (TrackPhoto) getIntent().getSerializableExtra(EXTRA_TRACK_PHOTO));
        // With no photo there is nothing to show, so the screen closes; the return keeps the rest
        // of onCreate from dereferencing null.
        if (Utils.isNull(photo)) {
            finish();
            return;
        }
        ImageView imageView = findViewById(R.id.track_photo_image);
        ViewGroup loadingFrame = findViewById(R.id.track_loading_photo_frame);
        // Loads the photo off the main thread at POOR quality, targeting the screen's pixel width;
        // the loading frame is handed to the task together with the image view.
        new AsyncBitmapLoadAndShowTask(photo, BitmapUtils.BitmapQuality.POOR, imageView,
                getResources().getDisplayMetrics().widthPixels, this, loadingFrame, null).executeAsync();
        ((TextView) findViewById(R.id.photo_info_text_view)).setText(getInfoText(photo));
    }

    /**
     * The track's stored copy of the photo, so the details are current; the given one when not found.
     */
    private TrackPhoto getStoredPhoto(UUID trackUUID, TrackPhoto photo) {
        // The null check on the arguments skips the database lookup and returns the given photo
        // unchanged.
        if (Utils.isNullVarArgs(trackUUID, photo)) return photo;
        Track track = TrackDbHelper.get(this).getTrack(trackUUID);
        if (Utils.isNull(track) || Utils.isNull(track.getPhotoFiles())) return photo;
        // Looks up the entry in the track's list that matches the passed photo; when nothing
        // matches, the passed photo is still shown.
        TrackPhoto stored = TrackPhoto.findTrackPhoto(track.getPhotoFiles(), photo);
        return Utils.isNull(stored) ? photo : stored;
    }

    /**
     * Lines come in a fixed order: file name, comment, time, coordinates and altitude, file size,
     * then the four photo-cloud ids.
     */
    private String getInfoText(TrackPhoto photo) {
        StringBuilder text = new StringBuilder();
        appendLine(text, R.string.photo_info_file, photo.getPhotoFileName());
        if (!StringUtils.isNullOrBlank(photo.getComment()))
            appendLine(text, R.string.photo_info_comment, StringUtils.fromHtml(photo.getComment()).toString());
        TrackLocation location = photo.getTrackLocation();
        if (!Utils.isNull(location)) {
            if (!Utils.isNull(location.getTimeStamp()))
                appendLine(text, R.string.photo_info_time, DateUtils.getTimeStampFormattedLocale(location.getTimeStamp(), this));
            // For an error location the time line is still written, but position and altitude are
            // left out.
            if (!location.isErrorLocation()) {
                appendLine(text, R.string.photo_info_location, location.getLatitudeFormatted() + ", " + location.getLongitudeFormatted());
                appendLine(text, R.string.photo_info_altitude, StringUtils.getAltitudeFormatted(location.getAltitude()));
            }
        }
        // The size comes from the photo file in app storage; if that file is missing, the cached
        // copy is tried, and with neither present there is no size line.
        File file = FileUtils.getPhotoFile(photo.getPhotoFileName(), this);
        if (Utils.isNull(file) || !file.exists())
            file = FileTrackUtils.getCachePhotoFile(photo, this);
        if (!Utils.isNull(file) && file.exists())
            appendLine(text, R.string.photo_info_size, FileUtils.getFileSizeFormatted(file.length()));
        // A null or blank id produces no line, so only services that hold an id for this photo
        // appear.
        appendLine(text, R.string.flickr, photo.getFlickrPhotoid());
        appendLine(text, R.string.vk, photo.getVKPhotoid());
        appendLine(text, R.string.mailru, photo.getMailRUPhotoid());
        appendLine(text, R.string.google_photos, photo.getGooglePhotosPhotoid());
        return text.toString();
    }

    /**
     * Writes "label: value" only for a non-blank value and puts the newline before each line
     * except the first, so the text never starts or ends with a break. Example: "a.jpg" followed
     * by a blank comment leaves just the file label, ": a.jpg".
     */
    private void appendLine(StringBuilder text, int labelRes, String value) {
        if (StringUtils.isNullOrBlank(value)) return;
        if (text.length() > 0) text.append('\n');
        text.append(getString(labelRes)).append(": ").append(value);
    }
}
