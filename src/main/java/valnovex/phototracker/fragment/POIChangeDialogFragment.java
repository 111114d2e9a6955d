/*
 * Runs a dialog that creates a new point of interest or edits a stored one, built into mPOI by
 * init in onCreate from the arguments that newInstance stores. The user can edit the description,
 * take a photo with a camera app, attach picked images, or open a pager over the attached photos.
 * Each of these returns through onActivityResult under its own request code, changes mPOI's photo
 * list, and rebuilds the thumbnail strip. The OK frame writes mPOI to the database and closes with
 * an OK result. The pending camera file name is also written into the arguments so init can
 * restore it.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.GenericFileProvider;
import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.CameraUtils;
import valnovex.phototracker.utils.DecimalUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MediaScannerUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class POIChangeDialogFragment extends BaseDialogFragment {
    /**
     * Thumbnail edge length in dp; it is converted to pixels and passed as the target size when
     * each attached photo is loaded.
     */
    public static final int POI_PHOTO_SIZE = 60;

    private static final String TAG = "POIChangeDialogFragment";

    /**
     * Argument key for the file name the camera was told to write; startTakePhoto writes it and
     * init reads it back.
     */
    private static final String EXTRA_CURRENT_PHOTO_FILE = "EXTRA_CURRENT_PHOTO_FILE";

    public static final String EXTRA_INPUT_TYPE = "EXTRA_INPUT_TYPE";
    public static final String EXTRA_GEO_POINT = "EXTRA_GEO_POINT";
    public static final String EXTRA_POI_UUID = "EXTRA_POI_UUID";
    public static final String POI = "poi";

    /**
     * Set only from the arguments; anything other than NEW, including null, gets the edit titles
     * and the update path on OK.
     */
    private InputType mInputType;
    private GeoPoint mGeoPoint;
    private POI mPOI;
    /**
     * Name of the file the last camera launch targets; read by the REQUEST_PHOTO handler and
     * cleared there when no such file exists.
     */
    private String mCurrentPhotoFileName;
    /**
     * Passed as the target fragment of the camera-app chooser, whose result is handled under
     * REQUEST_DIALOG_PHOTO_DEFAULT_APP.
     */
    private POIChangeDialogFragment mThisForCallback = this;

    // region UI

    private TextView title_text_view;
    private ImageButton close_button;
    private ViewGroup description_frame;
    private TextView description_text;
    private ImageButton description_button;
    private ImageButton photo_button;
    private ImageButton attach_button;
    private ViewGroup attachments_frame_view;
    private ViewGroup cancel_frame;
    private ViewGroup ok_frame;
    private TextView ok_title_text_view;
    private TextView photos_counter_textview;

    // endregion UI

    // region Main

    private void attachPhotos() {
        // Opens the image browser with REQUEST_ATTACH_PHOTO; the picked images come back in
        // onActivityResult as either clip data or a single data Uri.
        getAvailableActivity(activity -> {
            AttachmentsHelper.browseImageFiles(activity, RequestCodes.REQUEST_ATTACH_PHOTO, true);
        });
    }

    /**
     * EDIT updates the existing row and every other input type inserts mPOI as a new row; both
     * paths then close the dialog with an OK result.
     */
    private void createPOIAndClose() {
        if (InputType.EDIT.equals(mInputType)) {
            POIDbHelper.get(getContext()).update(mPOI);
        } else {
            POIDbHelper.get(getContext()).insert(mPOI);
        }
        setActivityResultOKAndClose();
    }

    /**
     * Opens a text dialog seeded with the shown description; cancelling changes nothing, while OK
     * stores the text in mPOI on the UI thread and refreshes the view.
     */
    private void editDescription() {
        if (Utils.isNull(getContext())) {
            return;
        }

        MessageUtils.showInputTextDialog(getString(R.string.create_poi), description_text.getText().toString(), getString(R.string.poi_hint), R.mipmap.ic_edit_gray, null, getContext(), new MessageUtils.onDialogFinished() {
            @Override
            public void onCancelPressed() {
            }

            @Override
            public void onOKPressed(final String value) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog answers later, so mPOI is checked again at that
                                // point.
                                if (Utils.isNull(mPOI)) {
                                    return;
                                }

                                mPOI.setDescription(value);
                                updateUI();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * With a null bundle every field stays null, including mPOI. A present UUID loads the active
     * POI with that id; otherwise a fresh active, unsynced POI is built with the default time zone
     * id, the geo point's coordinates if any, and the current user's UUID if one is signed in.
     */
    private void init(final Bundle inSavedInstanceState) {
        if (Utils.isNull(inSavedInstanceState)) {
            return;
        }

        this.mInputType = (InputType) inSavedInstanceState.getSerializable(EXTRA_INPUT_TYPE);
        this.mGeoPoint = (GeoPoint) inSavedInstanceState.getSerializable(EXTRA_GEO_POINT);
        // Restores a camera file name saved before recreation, so a photo taken meanwhile can
        // still be matched.
        this.mCurrentPhotoFileName = inSavedInstanceState.getString(EXTRA_CURRENT_PHOTO_FILE);

        // The load-or-create choice is made by this UUID alone, not by the input type.
        UUID poiUUID = (UUID) inSavedInstanceState.getSerializable(EXTRA_POI_UUID);
        if (!Utils.isNull(poiUUID)) {
            // edit existing POI
            mPOI = POIDbHelper.get(getContext()).getActivePOIById(poiUUID);
        } else {
            // new POI
            mPOI = new POI();
            mPOI.setActive(DbSchema.ACTIVE);
            mPOI.setTimeZone(TimeZone.getDefault().getID());

            mPOI.setSync(DbSchema.NOT_SYNC);
            if (!Utils.isNull(mGeoPoint)) {
                mPOI.setLatitude(mGeoPoint.getLatitude());
                mPOI.setLongitude(mGeoPoint.getLongitude());
            }

            User poiUser = CurrentUser.get(getContext()).getCurrentUser();
            if (!Utils.isNull(poiUser)) {
                mPOI.setUserUUID(poiUser.getUUID());
            }
        }
    }

    /**
     * Puts all three values into the arguments so they survive recreation; passing a null UUID
     * makes init create a new POI.
     */
    public static POIChangeDialogFragment newInstance(InputType inputType, final GeoPoint inGeoPoint, final UUID inPOIUUID) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_INPUT_TYPE, inputType);
        args.putSerializable(EXTRA_GEO_POINT, inGeoPoint);
        args.putSerializable(EXTRA_POI_UUID, inPOIUUID);

        POIChangeDialogFragment fragment = new POIChangeDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Picks how to take a photo: the system app with no package, the chooser when several apps are
     * allowed or no default is set, otherwise the stored default package.
     */
    private void onPhotoButton() {
        if (Settings.get(getContext()).isSystemPhotoApp()) {
            startTakePhoto(null);
        } else if (Settings.get(getContext()).isMultiPhotoApps() || StringUtils.isNullOrBlank(Settings.get(getContext()).getPhotoDefaultApp())) {
            startSelectingPhotoApp();
        } else {
            // start photo default app
            startTakePhoto(Settings.get(getContext()).getPhotoDefaultApp());
        }
    }

    /**
     * Shows the camera-app chooser; a chosen package name returns as an extra and onActivityResult
     * starts the camera with it.
     */
    private void startSelectingPhotoApp() {
        getAvailableActivity(activity -> {
            SelectCameraAppDialogFragment selectCameraApp = new SelectCameraAppDialogFragment(true);
            selectCameraApp.setTargetFragment(mThisForCallback, RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP);
            selectCameraApp.show(activity.getSupportFragmentManager(), "CAMERA_APP_PACKAGE_NAME");
        });
    }

    /**
     * After the camera starts, its file name is kept in both the field and the arguments; the
     * arguments are created first if absent.
     */
    private void startTakePhoto(final String cameraAppPackageName) {
        getAvailableActivity(activity -> {
            takePhoto(activity, BitmapUtils.BitmapSourceTypes.PICTURES_DIRECTORY, cameraAppPackageName, new OnTakingPhoto() {
                @Override
                public void onStartingTakePhoto(final String photoFileName) {
                    mCurrentPhotoFileName = photoFileName;
                    if (Utils.isNull(getArguments())) {
                        setArguments(new Bundle());
                    }
                    getArguments().putString(EXTRA_CURRENT_PHOTO_FILE, photoFileName);
                }
            });
        });
    }

    /**
     * Returns without launching when there is no context, no storage permission, or no file for
     * the new name. The package name is ignored when the system photo app setting is on. The file
     * is shared through the file provider Uri as EXTRA_OUTPUT, the camera is started with
     * REQUEST_PHOTO, and the listener runs only after that launch.
     */
    private void takePhoto(final Activity activity, final BitmapUtils.BitmapSourceTypes bitmapSourceType, final String cameraAppPackageName, final OnTakingPhoto onTakingPhotoListener) {
        if (Utils.isNull(getContext())) {
            return;
        }

        if (!PermissionsHelper.checkStoragePermissions(activity)) {
            return;
        }

        try {
            Intent cameraIntent = CameraUtils.getCameraIntent(Settings.get(getContext()).isSystemPhotoApp() ? null : cameraAppPackageName);

            String photoFileName = Track.getNewPhotoFileName();

            File fPhoto = BitmapUtils.getFile(photoFileName, bitmapSourceType, activity);
            if (Utils.isNull(fPhoto)) {
                return;
            }
            Uri uriFile = GenericFileProvider.getUriForFile(activity, fPhoto);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFile);

            activity.startActivityForResult(cameraIntent, RequestCodes.REQUEST_PHOTO);

            if (!Utils.isNull(onTakingPhotoListener)) {
                onTakingPhotoListener.onStartingTakePhoto(photoFileName);
            }
        } catch (Exception ex) {
            Log.e(TAG, "takePhoto: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            // Any failure, for example no app handling the camera intent, is logged and falls back
            // to letting the user pick a camera app.
            startSelectingPhotoApp();
        }
    }

    /**
     * Returns early when there is no context or the fragment is not added, since it inflates
     * views. The counter shows only for one or more photos, so an empty list hides it. The strip
     * is then rebuilt with one thumbnail per photo, each tagged with its file name.
     */
    private void updateAttachmentsUI() {
        if (Utils.isNull(getContext())) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        UIUtils.setVisibility(photos_counter_textview, ListUtils.size(mPOI.getPhotoFiles()) > 0);
        UIUtils.setText(photos_counter_textview, DecimalUtils.getIntegerFormat().format(ListUtils.size(mPOI.getPhotoFiles())));

        // Clears the previous thumbnails so repeated calls do not duplicate them.
        attachments_frame_view.removeAllViews();

        View.OnClickListener btnTrackItemListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (Utils.isNull(mPOI))  {
                    return;
                }
                if (Utils.isNull(getContext())) {
                    return;
                }

                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // The tag set on each thumbnail is the photo's name, so the pager opens at
                        // the clicked photo.
                        String selectedPhotoFileName = (String) view.getTag();
                        // The cast requires the photo list to be an ArrayList; the pager's
                        // returned list stored by setPhotoFiles is one.
                        Intent intent = TrackImagesPagerActivity.newIntentPOI(mPOI.getUUID(), (ArrayList<TrackPhoto>) mPOI.getPhotoFiles(), selectedPhotoFileName, getContext());
                        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER);
                    }
                });
            }
        };

        for (TrackPhoto photo: mPOI.getPhotoFiles()) {
            View trackItemView = getLayoutInflater().inflate(R.layout.list_item_poi_photo, null);
            trackItemView.setTag(photo.getName());
            UIUtils.setOnClickListener(trackItemView, btnTrackItemListener);
            ImageView ivPhoto = (ImageView) trackItemView.findViewById(R.id.track_photo_image);
            ViewGroup flPhotoFrame = (ViewGroup) trackItemView.findViewById(R.id.track_loading_photo_frame);
            // Loads a low-quality thumbnail off the UI thread, sized to the 60 dp constant in
            // pixels, with the loading frame shown meanwhile.
            AsyncBitmapLoadAndShowTask task = new AsyncBitmapLoadAndShowTask(photo, BitmapUtils.BitmapQuality.POOR, ivPhoto, DisplayMetricsUtils.convertDpToPixel(POI_PHOTO_SIZE), getContext(), flPhotoFrame, null);
            task.executeAsync();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            attachments_frame_view.addView(trackItemView, layoutParams);
        }
    }

    // endregion Main

    // region Override

    @Override
    public void onActivityResult(final int inRequestCode, final int inResultCode, final Intent inData) {
        // The result code is passed only to super; the camera case instead checks whether the
        // target file exists, and the other cases check whether data came back.
        switch (inRequestCode) {
            // The user has taken a picture
            case RequestCodes.REQUEST_PHOTO: {
                // Runs the photo handling on a later turn of the current thread's looper rather
                // than inside this callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        //region New photo was taken
                        File fPhotoFile = FileUtils.getPhotoFile(mCurrentPhotoFileName, getContext());
                        // A missing file, for example after the camera was left without saving,
                        // clears the pending name and adds nothing.
                        if (Utils.isNull(fPhotoFile) || !fPhotoFile.exists()) {
                            mCurrentPhotoFileName = null;
                            return;
                        }
                        // The photo is located at the geo point given on creation, or at the POI's
                        // own location when there is none.
                        TrackPhoto photo = new TrackPhoto(mCurrentPhotoFileName, !Utils.isNull(mGeoPoint) ? new TrackLocation(mGeoPoint) : mPOI.getTrackLocation());
                        mPOI.getPhotoFiles().add(photo);
                        // Tells the media scanner about the new file so other apps can see it.
                        MediaScannerUtils.scanFileMedia(fPhotoFile.getAbsolutePath(), getContext());
                        updateAttachmentsUI();
                        //endregion
                    }
                });

                break;
            }
            case RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER: {
                // Without a POI or returned data, the current list is kept.
                if (Utils.isNullVarArgs(mPOI, inData)) {
                    return;
                }
                ArrayList<TrackPhoto> result = TrackImagesPagerActivity.getTrackPhotos(inData);
                // The pager hands back the whole list, possibly changed, which replaces the POI's
                // list.
                mPOI.setPhotoFiles(result);

                updateAttachmentsUI();
                break;
            }
            case RequestCodes.REQUEST_ATTACH_PHOTO: {
                if (Utils.isNull(inData))  {
                    return;
                }
                // Multiple selections arrive as clip data and a single one as the data Uri; each
                // picked image is attached at the POI's coordinates.
                if (!Utils.isNull(inData.getClipData())) {
                    for (int i = 0; i < inData.getClipData().getItemCount(); i++) {
                        if (Utils.isNull(inData.getClipData().getItemAt(i)))  {
                            continue;
                        }
                        TrackUtils.attachPhotoFile(mPOI.getPhotoFiles(), inData.getClipData().getItemAt(i).getUri(), new TrackLocation(mPOI.getLongitude(), mPOI.getLatitude()), getContext());
                    }
                } else if (!Utils.isNull(inData.getData())) {
                    TrackUtils.attachPhotoFile(mPOI.getPhotoFiles(), inData.getData(), new TrackLocation(mPOI.getLongitude(), mPOI.getLatitude()), getContext());
                }
                updateAttachmentsUI();
                break;
            }
            case RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP: {
                // Starts the camera only when the chooser returned a package name under the same
                // key it was shown with.
                if (Utils.isNull(inData) || Utils.isNull(inData.getExtras())) {
                    return;
                }

                if (inData.getExtras().containsKey("CAMERA_APP_PACKAGE_NAME")) {
                    startTakePhoto(inData.getExtras().getString("CAMERA_APP_PACKAGE_NAME"));
                }
                break;
            }
            default: {
                // Request codes not handled here go to the base class.
                super.onActivityResult(inRequestCode, inResultCode, inData);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init reads its keys from the arguments from newInstance, which survive recreation.
        // Without arguments mPOI stays null.
        init(getArguments());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        // Inflates the layout and wires the clicks: close and cancel both dismiss without saving,
        // tapping the description frame edits it, and OK saves.
        View view = inflater.inflate(R.layout.fragment_poi_change, parent, false);

        title_text_view = (TextView) view.findViewById(R.id.title_text_view);
        close_button = (ImageButton) view.findViewById(R.id.close_button);
        UIUtils.setOnClickListener(close_button, v -> dismiss());
        description_frame = (ViewGroup) view.findViewById(R.id.description_frame);
        UIUtils.setOnClickListener(description_frame, v -> editDescription());
        description_text = (TextView) view.findViewById(R.id.description_text);
        description_button = (ImageButton) view.findViewById(R.id.description_button);
        photo_button = (ImageButton) view.findViewById(R.id.photo_button);
        UIUtils.setOnClickListener(photo_button, v -> onPhotoButton());
        attach_button = (ImageButton) view.findViewById(R.id.attach_button);
        UIUtils.setOnClickListener(attach_button, v -> attachPhotos());
        attachments_frame_view = (ViewGroup) view.findViewById(R.id.attachments_frame_view);
        photos_counter_textview = (TextView) view.findViewById(R.id.photos_counter_textview);
        cancel_frame = (ViewGroup) view.findViewById(R.id.cancel_frame);
        UIUtils.setOnClickListener(cancel_frame, v -> dismiss());
        ok_frame = (ViewGroup) view.findViewById(R.id.ok_frame);
        UIUtils.setOnClickListener(ok_frame, v -> createPOIAndClose());

        ok_title_text_view = (TextView) view.findViewById(R.id.ok_title_text_view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so the view reflects changes made while the camera or pager
        // was in front.
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        UIUtils.setText(title_text_view, InputType.NEW.equals(mInputType) ? R.string.create_poi : R.string.edit_poi);
        UIUtils.setText(ok_title_text_view, InputType.NEW.equals(mInputType) ? R.string.create_poi_ok : R.string.apply_ok);

        if (Utils.isNull(mPOI))  {
            return;
        }

        UIUtils.setText(description_text, mPOI.getDescription());
        updateAttachmentsUI();
    }

    // endregion Override

    public enum InputType {
        /**
         * Each constant carries the integer that fromInteger maps back.
         */
        NEW(0),
        EDIT(1);

        private final int value;

        InputType(final int newValue) {
            value = newValue;
        }

        /**
         * Returns the stored int boxed as an Integer.
         */
        public Integer getValue() {
            return value;
        }

        /**
         * Maps 0 to NEW and 1 to EDIT; any other number falls back to NEW, and a null argument
         * throws NullPointerException when the switch unboxes it.
         */
        public static InputType fromInteger(Integer inValue) {

            switch (inValue) {
                case 0:
                    return NEW;
                case 1:
                    return EDIT;
                default:
                    return NEW;
            }
        }
    }
}
