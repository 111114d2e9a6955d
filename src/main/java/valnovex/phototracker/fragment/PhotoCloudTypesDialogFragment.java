/*
 * Dialog for choosing which photo cloud to use, or none, and reporting the choice. Each of the
 * five rows passes a User.PhotoCloudTypes value to selectPhotoCloudTypeAndDismiss. That method
 * sends the value under PHOTO_CLOUD_TYPE with RESULT_OK to the target fragment and to the
 * OnActivityResultFinished callback, whichever are set, and then dismisses. Next to four of the
 * rows, updateConfigInfoUI shows a configured or a not configured label, depending on whether the
 * current user holds a non-blank token for that service. It runs when the view is built and again
 * on each onResume, so the labels follow token changes made while the dialog was covered.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * The fragment with the list of the photo cloud types
 *
 */
public class PhotoCloudTypesDialogFragment extends BaseDialogFragment {
    /**
     * Extras key for the chosen PhotoCloudTypes, stored as a Serializable; receivers read it back
     * with the same key.
     */
    public static final String PHOTO_CLOUD_TYPE = "PhotoCloudType";

    /**
     * Receiver set through setTargetActivity together with mRequestCode; while it is null, only
     * the target fragment, if any, is told.
     */
    private OnActivityResultFinished mCallback;
    private int mRequestCode;

    /**
     * Each service has one frame that selects it and two labels, of which updateConfigInfoUI
     * leaves at most one visible.
     */
    private ViewGroup mFlickrFrame;
    private TextView mFlickrConfiguredTextView;
    private TextView mFlickrNotConfiguredTextView;
    private ViewGroup mVKFrame;
    private TextView mVKConfiguredTextView;
    private TextView mVKNotConfiguredTextView;
    private ViewGroup mMailRUFrame;
    private TextView mMailRUConfiguredTextView;
    private TextView mMailRUNotConfiguredTextView;
    private ViewGroup mGooglePhotosFrame;
    private TextView mGooglePhotosConfiguredTextView;
    private TextView mGooglePhotosNotConfiguredTextView;
    /**
     * The skip row reports NONE and has no status labels.
     */
    private ViewGroup mSkipCloudFrame;

    /**
     * Each receiver that is set is notified, with its own request code, and the dialog closes even
     * when neither receiver is set.
     */
    private void selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes photoCloudType){
        Bundle extData = new Bundle();
        extData.putSerializable(PHOTO_CLOUD_TYPE, photoCloudType);
        Intent intent = new Intent().putExtras(extData);

        int resultCode = Activity.RESULT_OK;

        if(!Utils.isNull(getTargetFragment())){
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
        if(!Utils.isNull(mCallback)){
            mCallback.onCompletedActivityResult(mRequestCode, resultCode, intent);
        }
        dismiss();
    }

    private void updateConfigInfoUI(){
        // Hides all eight labels first, so with no current user every row shows no status at all.
        mFlickrConfiguredTextView.setVisibility(View.GONE);
        mFlickrNotConfiguredTextView.setVisibility(View.GONE);
        mVKConfiguredTextView.setVisibility(View.GONE);
        mVKNotConfiguredTextView.setVisibility(View.GONE);
        mMailRUConfiguredTextView.setVisibility(View.GONE);
        mMailRUNotConfiguredTextView.setVisibility(View.GONE);
        mGooglePhotosConfiguredTextView.setVisibility(View.GONE);
        mGooglePhotosNotConfiguredTextView.setVisibility(View.GONE);

        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if(Utils.isNull(currentUser)){
            return;
        }

        // In each pair, the two labels use the same test with opposite outcomes; for example, a
        // blank Flickr access token shows only the not configured label. Flickr and MAIL_RU tokens
        // are read from the User itself, VK and GOOGLE_PHOTOS tokens through UserHelper.
        mFlickrConfiguredTextView.setVisibility( StringUtils.isNullOrBlank(currentUser.getFlickrAccessToken()) ? View.GONE : View.VISIBLE );
        mFlickrNotConfiguredTextView.setVisibility( StringUtils.isNullOrBlank(currentUser.getFlickrAccessToken()) ? View.VISIBLE : View.GONE );

        mVKConfiguredTextView.setVisibility( StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(currentUser)) ? View.GONE : View.VISIBLE );
        mVKNotConfiguredTextView.setVisibility( StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(currentUser)) ? View.VISIBLE : View.GONE );

        mMailRUConfiguredTextView.setVisibility( StringUtils.isNullOrBlank(currentUser.getMailRURefreshToken()) ? View.GONE : View.VISIBLE );
        mMailRUNotConfiguredTextView.setVisibility( StringUtils.isNullOrBlank(currentUser.getMailRURefreshToken()) ? View.VISIBLE : View.GONE );

        mGooglePhotosConfiguredTextView.setVisibility( StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(currentUser)) ? View.GONE : View.VISIBLE );
        mGooglePhotosNotConfiguredTextView.setVisibility( StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(currentUser)) ? View.VISIBLE : View.GONE );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_cloud_types, container, false);

        // Closing, like tapping the cancel frame, only dismisses and reports nothing to either
        // receiver.
        ImageButton close_button = (ImageButton) v.findViewById(R.id.close_button);
        close_button.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        PhotoCloudTypesDialogFragment.this.dismiss();
                    }
                }
        );

        ViewGroup cancel_frame = (ViewGroup) v.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        PhotoCloudTypesDialogFragment.this.dismiss();
                    }
                }
        );

        mFlickrFrame = (ViewGroup) v.findViewById(R.id.flickr_frame);
        mFlickrFrame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.FLICKR);
                    }
                }
        );
        // Every label must be assigned before updateConfigInfoUI runs at the end of this method,
        // because that method touches all eight unconditionally.
        mFlickrConfiguredTextView = (TextView) v.findViewById(R.id.flickr_configured_textview);
        mFlickrNotConfiguredTextView = (TextView) v.findViewById(R.id.flickr_not_configured_textview);

        mVKFrame = (ViewGroup) v.findViewById(R.id.vk_frame);
        mVKFrame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.VK);
                    }
                }
        );
        mVKConfiguredTextView = (TextView) v.findViewById(R.id.vk_configured_textview);
        mVKNotConfiguredTextView = (TextView) v.findViewById(R.id.vk_not_configured_textview);

        mMailRUFrame = (ViewGroup) v.findViewById(R.id.mailru_frame);
        mMailRUFrame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.MAIL_RU);
                    }
                }
        );
        mMailRUConfiguredTextView = (TextView) v.findViewById(R.id.mailru_configured_textview);
        mMailRUNotConfiguredTextView = (TextView) v.findViewById(R.id.mailru_not_configured_textview);

        mGooglePhotosFrame = (ViewGroup) v.findViewById(R.id.google_photos_frame);
        mGooglePhotosFrame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.GOOGLE_PHOTOS);
                    }
                }
        );
        mGooglePhotosConfiguredTextView = (TextView) v.findViewById(R.id.google_photos_configured_textview);
        mGooglePhotosNotConfiguredTextView = (TextView) v.findViewById(R.id.google_photos_not_configured_textview);

        mSkipCloudFrame = (ViewGroup) v.findViewById(R.id.skip_cloud_frame);
        mSkipCloudFrame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPhotoCloudTypeAndDismiss(User.PhotoCloudTypes.NONE);
                    }
                }
        );

        // First fill of the labels; onResume repeats it.
        updateConfigInfoUI();

        return v;
    }

    /**
     * The request code given here is passed back unchanged with the result; a later call replaces
     * both values.
     */
    public void setTargetActivity(OnActivityResultFinished callback, int requestCode){
        mCallback = callback;
        mRequestCode = requestCode;
    }

    /**
     * Callback for hosts that are not a target fragment; it receives the same three arguments that
     * onActivityResult would.
     */
    public interface OnActivityResultFinished {
        void onCompletedActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the current user again each time the dialog returns to the foreground and
        // re-evaluates every label; this runs after onCreateView, so the labels are already
        // assigned.
        updateConfigInfoUI();
    }
}
