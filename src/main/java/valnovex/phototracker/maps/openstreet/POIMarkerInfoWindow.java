/*
 * Info window for a point-of-interest marker; it reloads the point from the database by UUID on
 * every open and fills the marker_poi layout with the point's photo, author, date, coordinates and
 * action buttons. Tapping the top or bottom frame opens the POI list screen for this point, and
 * the share button shares its coordinates. The edit and remove buttons appear only for users
 * allowed to edit and pass the action to the MapSupport callback or to a confirm dialog. Removal
 * marks the point deleted and unsynced, saves it and asks the callback to refresh map data.
 */
package valnovex.phototracker.maps.openstreet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.POIUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class POIMarkerInfoWindow extends BasicInfoWindow {

    private static final int COMMENT_MAX_SIZE = 40;

    private WeakReference<Context> mWeakContext;
    /**
     * Only the UUID is kept; the POI itself is read fresh from the database each time the window
     * opens.
     */
    private UUID mPoiUUID;
    /**
     * Receives edit requests and the post-removal result and refresh calls.
     */
    private MapSupport mCallback;

    public POIMarkerInfoWindow(UUID poiUUID, MapView mapView, MapSupport callback, Context context) {
        super(R.layout.marker_poi, mapView);
        mPoiUUID = poiUUID;
        mCallback = callback;
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public void onOpen(Object itemObj) {
        // Missing map, context or POI returns before super.onOpen, so the window is then not
        // opened at all.
        if( Utils.isNull( mMapView) || Utils.isNull( mWeakContext ) )
            return;
        Context context = mWeakContext.get();
        if( Utils.isNull(context) ) return;

        final POI poi = POIDbHelper.get(context).getActivePOIById(mPoiUUID);
        if( Utils.isNull( poi )) {
            return;
        }

        // Closes any other info window on this map first, so at most one bubble shows.
        InfoWindow.closeAllInfoWindowsOn(mMapView);
        super.onOpen(itemObj);

        View.OnClickListener openPageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = POIListActivity.newIntent(POIListFragment.Modes.CUSTOM_POI, poi.getUUID(), context);
                // With an Activity context the list screen is started for a result under
                // REQUEST_POI_LIST; otherwise it is a plain start.
                if( context instanceof Activity) {
                    ((Activity)context).startActivityForResult(intent, RequestCodes.REQUEST_POI_LIST);
                }
                else {
                    context.startActivity(intent);
                }
                // The bubble closes once the list screen is launched.
                close();
            }
        };
        ViewGroup topLayer = (ViewGroup) mView.findViewById(R.id.top_frame);
        ViewGroup bottombutton = (ViewGroup)mView.findViewById(R.id.bottom_frame);
        topLayer.setOnClickListener(openPageListener);
        bottombutton.setOnClickListener(openPageListener);

        // если есть главное фото
        if( !Utils.isNull(poi.getMainPhoto()) ) {
            ImageView mainImage = (ImageView) mView.findViewById(R.id.poi_image_view);
            // The main photo loads asynchronously at POOR quality into a 60 dp target, so the
            // window shows before the image arrives.
            AsyncBitmapLoadAndShowTask task = new AsyncBitmapLoadAndShowTask(
                    poi.getMainPhoto(), BitmapUtils.BitmapQuality.POOR,
                    mainImage, DisplayMetricsUtils.convertDpToPixel(60), context, null, null
            );
            task.executeAsync();
        }

        // set avatar & username & sync flag
        User user = UserDbHelper.get(context).getUserById(poi.getUserUUID());
        CircleImageView userImageView =  (CircleImageView) mView.findViewById(R.id.avatar_image_view);
        Bitmap userBitmap = UserAvatarHelper.getAvatarImage(user, context);
        // The avatar bitmap is copied before being set on the view.
        userImageView.setImageBitmap( BitmapUtils.createCopyBitmap(userBitmap) );
        ((TextView) mView.findViewById(R.id.username_text_view)).setText(
                !Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING
        );
        ImageView import_flag_image = (ImageView) mView.findViewById(R.id.sync_flag_image_view);
        // The sync flag is visible when the POI's sync state is anything other than SYNC.
        UIUtils.setVisibility(import_flag_image, !DbSchema.SYNC.equals(poi.getSync()) );

        ImageButton removePOIButton = (ImageButton) mView.findViewById(R.id.remove_button);
        removePOIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removePOI(poi, context);
            }
        });
        // Remove and edit share one permission check, so both are shown or hidden together.
        removePOIButton.setVisibility( POIUtils.isCurrentUserCanEditPOI(poi, context) ? View.VISIBLE : View.GONE );

        ((TextView) mView.findViewById(R.id.bubble_title)).setText(poi.getDescription());

        ((TextView) mView.findViewById(R.id.create_date_text_view)).setText(String.format("%s %s",
                DateUtils.getShortDateFormatted(poi.getTimeStamp()),
                DateUtils.getTimeFormatted(poi.getTimeStamp(), poi.getTimeZone())
        ));

        final GeoPoint point = new GeoPoint(poi.getLatitude(), poi.getLongitude());
        ((TextView) mView.findViewById(R.id.current_location_text_view)).setText(
                String.format("%s",
                        GpsUtils.formatGoogleMap(point.getLatitude(), point.getLongitude(), true))
        );

        ImageButton shareBtn = (ImageButton) mView.findViewById(R.id.bubble_share_coordinates_button);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackUtils.shareGeoLocation(point.getLatitude(), point.getLongitude(), context);
            }
        });

        // блок комментария скрыт
        ViewGroup layer = (ViewGroup)mView.findViewById(R.id.comment_frame_view);
        // The comment block of the shared layout is always hidden for POIs.
        UIUtils.setVisibility(layer, false);

        Button moreInfo = (Button) mView.findViewById(R.id.bubble_moreinfo);
        // The generic more-info button is relabelled as the edit action.
        UIUtils.setText(moreInfo, R.string.edit_poi);
        UIUtils.setVisibility( moreInfo, POIUtils.isCurrentUserCanEditPOI(poi, context) );
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window closes before the edit dialog is requested, with the stored UUID.
                close();
                mCallback.showEditPOIDialog(mPoiUUID);
            }
        });
    }

    private void removePOI(final POI poi, final Context context) {
        if( Utils.isNull(poi) ) return;

        // Nothing changes until the user confirms; cancel does nothing.
        MessageUtils.showMessageBox(R.string.remove_poi_confirm_title, R.string.remove_poi_confirm_message,
                R.string.remove_confirm_button_ok, android.R.string.cancel, R.drawable.ic_trash_gray_3,
                context, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String value) {
                        close();

                        // database
                        poi.setSync(DbSchema.NOT_SYNC);
                        // The row is kept and updated rather than removed: active is set to
                        // DELETED and sync to NOT_SYNC, so the change is marked as not yet synced.
                        poi.setActive(DbSchema.DELETED);
                        POIDbHelper.get(context).update(poi);
                        // activity result
                        if (!Utils.isNull(mCallback)) {
                            // The caller's result is set to OK and the map data reloaded, so the
                            // removed point disappears from the map.
                            mCallback.setActivityResultOK();
                            mCallback.updateOtherMapDataUI();
                        }
                    }
                    @Override
                    public void onCancelPressed() {
                    }
                }
        );
    }
}
