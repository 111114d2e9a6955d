/*
 * Builds the app's context menus and maps a chosen menu index back to a track type. Each show
 * method fills a list of MenuObject items in a fixed order and turns it into MenuParams with an
 * item height and icon size. It works out a vertical position from an anchor view or a fixed
 * margin, then shows a ContextMenuDialogFragment under ContextMenuDialogFragment.TAG with the
 * caller's click listener. The item order in showChangeTrackTypeMenu and showChangeRouteTypeMenu
 * must stay in step with menuIndexToTrackType and menuIndexToRouteType. Otherwise a click resolves
 * to the wrong type.
 */
package valnovex.phototracker.others;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.contextmenu.MenuHelper;
import valnovex.phototracker.contextmenu.MenuObject;
import valnovex.phototracker.contextmenu.MenuParams;
import valnovex.phototracker.contextmenu.OnMenuItemClickListener;
import valnovex.phototracker.model.Track.TrackTypes;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class MenuHelperUI {

    // Calculating track type by menu index
    public static TrackTypes menuIndexToTrackType(Integer menuIndex) {
        TrackTypes trackType = null;
        // Switching on the Integer unboxes it, so a null menuIndex throws NullPointerException. An
        // index outside 0 to 6 returns null. The order matches the items in
        // showChangeTrackTypeMenu, for example index 3 is the ski item and maps to SKI_TRACK_TYPE.
        switch (menuIndex) {
            case 0: trackType = TrackTypes.WALK_TRACK_TYPE; break;
            case 1: trackType = TrackTypes.RUN_TRACK_TYPE; break;
            case 2: trackType = TrackTypes.BIKE_TRACK_TYPE; break;
            case 3: trackType = TrackTypes.SKI_TRACK_TYPE; break;
            case 4: trackType = TrackTypes.CAR_TRACK_TYPE; break;
            case 5: trackType = TrackTypes.TRAIN_TRACK_TYPE; break;
            case 6: trackType = TrackTypes.OTHER_TRACK_TYPE; break;
        }
        return trackType;
    }

    // Calculating route type by menu index
    public static TrackTypes menuIndexToRouteType(Integer menuIndex) {
        TrackTypes trackType = null;
        // Only three route types exist: 0 walk, 1 bike, 2 car, the same order as
        // showChangeRouteTypeMenu. Any other index returns null, and a null index throws on
        // unboxing.
        switch (menuIndex) {
            case 0: trackType = TrackTypes.WALK_TRACK_TYPE; break;
            case 1: trackType = TrackTypes.BIKE_TRACK_TYPE; break;
            case 2: trackType = TrackTypes.CAR_TRACK_TYPE; break;
        }
        return trackType;
    }

    public static void showChangeAccessTypeMenu(final FragmentActivity fragmentActivity,
                                                final View viewAnchor,
                                                final boolean centredInScreen,
                                                final boolean showBottomOption,
                                                final int selectedPosition,
                                                final int selectedOffset,
                                                OnMenuItemClickListener onMenuItemClickListener) {

        // Users without a valid pro version get the pro-version dialog instead, and neither the
        // menu nor the listener is shown or called.
        if (!ProtectUtils.isProLegalVersion(fragmentActivity)) {
            GetProVersionHelper.showDialog(fragmentActivity);
            return;
        }

        List<MenuObject> menuObjects = new ArrayList<>();

        // Index 0 is public access and index 1 is private. selectedPosition and the clicked
        // position refer to this order.
        MenuObject menuItem = MenuHelper.getMenuObject(R.mipmap.ic_internet_white, fragmentActivity.getString(R.string.public_access_comment_title),  fragmentActivity.getString(R.string.public_access_comment));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_lock_white, fragmentActivity.getString(R.string.private_access_comment_title),  fragmentActivity.getString(R.string.private_access_comment));
        menuObjects.add(menuItem);

        int itemHeight = MenuHelper.MIN_ITEM_HEIGHT_DEFAULT;
        // A fixed icon size for this menu instead of MenuHelper.IMAGE_ITEM_SIZE_DEFAULT.
        int imageSize = 26;

        MenuParams menuParams = MenuHelper.getMenuParams(menuObjects, itemHeight, imageSize);
        menuParams.setShowBottomOption(showBottomOption);
        // The vertical position comes from the anchor view and the computed menu size. It is only
        // used when the menu is not centred.
        int yPos = MenuHelper.getMenuYPos(fragmentActivity, menuParams, viewAnchor);

        // When centredInScreen is true the y argument is 0 and selectedOffset is passed last.
        // Otherwise the anchor-based yPos is used and the last argument is 0. The -2 dp value is
        // converted to pixels for the current screen density.
        final ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(
                menuParams,
                true,
                centredInScreen,
                false,
                DpToPxAndPxToDpUtils.convertDpToPixel(-2),
                centredInScreen ? 0 : yPos,
                selectedPosition,
                centredInScreen ? selectedOffset : 0
        );
        mMenuDialogFragment.setItemClickListener(onMenuItemClickListener);
        // Every menu in this class uses the same fragment tag.
        mMenuDialogFragment.show(fragmentActivity.getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
    }

    public static void showChangeTrackPeriodTypeMenu(FragmentActivity fragmentActivity,
                                                     final int selectedPosition,
                                                     OnMenuItemClickListener onMenuItemClickListener) {

        // Returns without showing anything when there is no activity to host the fragment.
        if (Utils.isNull(fragmentActivity))
            return;

        List<MenuObject> menuObjects = new ArrayList<>();

        // Seven period items in this order: all, favorites, 7, 31, 31_3, half year, year.
        // selectedPosition indexes into this list.
        MenuObject menuItem = MenuHelper.getMenuObject(R.mipmap.ic_calendar_all_white, fragmentActivity.getString(R.string.calendar_all));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_not_main_white, fragmentActivity.getString(R.string.calendar_favorites));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_calendar_7_white, fragmentActivity.getString(R.string.calendar_7));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_calendar_31_white, fragmentActivity.getString(R.string.calendar_31));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_calendar_31_3_white, fragmentActivity.getString(R.string.calendar_31_3));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_calendar_half_year_white, fragmentActivity.getString(R.string.calendar_half_year));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_calendar_year_white, fragmentActivity.getString(R.string.calendar_year));
        menuObjects.add(menuItem);

        int itemHeight = MenuHelper.MIN_ITEM_HEIGHT_DEFAULT;
        int imageSize = MenuHelper.IMAGE_ITEM_SIZE_DEFAULT;

        MenuParams menuParams = MenuHelper.getMenuParams(menuObjects, itemHeight, imageSize);

        // This menu has no anchor view. It is placed at a fixed 50 dp, converted to pixels, and is
        // never centred.
        int marginBefore = DpToPxAndPxToDpUtils.convertDpToPixel(50);
        final ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(
                menuParams,
                true,
                false,
                false,
                0,
                marginBefore,
                selectedPosition,
                0
        );
        mMenuDialogFragment.setItemClickListener(onMenuItemClickListener);
        mMenuDialogFragment.show(fragmentActivity.getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
    }

    public static void showChangeRouteTypeMenu(FragmentActivity fragmentActivity,
                                               final View viewAnchor,
                                               final boolean centredInScreen,
                                               final int selectedPosition,
                                               final int selectedOffset,
                                               OnMenuItemClickListener onMenuItemClickListener) {

        List<MenuObject> menuObjects = new ArrayList<>();

        // Walk, bike, car. This order must match menuIndexToRouteType, so inserting an item here
        // means updating that switch too.
        MenuObject menuItem = MenuHelper.getMenuObject(R.mipmap.ic_walk_white, fragmentActivity.getString(R.string.walk_comment));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_bike_white, fragmentActivity.getString(R.string.bike_comment));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_car_white, fragmentActivity.getString(R.string.car_comment));
        menuObjects.add(menuItem);

        int itemHeight = MenuHelper.MIN_ITEM_HEIGHT_DEFAULT;
        int imageSize = 30;

        MenuParams menuParams = MenuHelper.getMenuParams(menuObjects, itemHeight, imageSize);
        // yPos is computed even when centredInScreen is true, but it is then replaced by 0 in the
        // call below.
        int yPos = MenuHelper.getMenuYPos(fragmentActivity, menuParams, viewAnchor);

        final ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(
                menuParams,
                true,
                centredInScreen,
                false,
                DpToPxAndPxToDpUtils.convertDpToPixel(-2),
                centredInScreen ? 0 : yPos,
                selectedPosition,
                centredInScreen ? selectedOffset : 0
        );
        mMenuDialogFragment.setItemClickListener(onMenuItemClickListener);
        mMenuDialogFragment.show(fragmentActivity.getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
    }

    public static void showChangeTrackTypeMenu(FragmentActivity fragmentActivity,
                                               final View viewAnchor,
                                               final boolean centredInScreen,
                                               final boolean showBottomOption,
                                               final boolean fullScreen,
                                               final int selectedPosition,
                                               final int selectedOffset,
                                               OnMenuItemClickListener onMenuItemClickListener) {

        List<MenuObject> menuObjects = new ArrayList<>();

        // Seven items in the order walk, run, bike, ski, car, train, other. This is the order
        // menuIndexToTrackType decodes, so both must change together.
        MenuObject menuItem = MenuHelper.getMenuObject(R.mipmap.ic_walk_white, fragmentActivity.getString(R.string.walk_comment));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_run_white, fragmentActivity.getString(R.string.run_comment));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_bike_white, fragmentActivity.getString(R.string.bike_comment));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_ski_white, fragmentActivity.getString(R.string.ski_comment));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_car_white, fragmentActivity.getString(R.string.car_comment));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_train_white, fragmentActivity.getString(R.string.train_comment));
        menuObjects.add(menuItem);

        menuItem = MenuHelper.getMenuObject(R.mipmap.ic_other_white, fragmentActivity.getString(R.string.other_comment));
        menuObjects.add(menuItem);

        int itemHeight = MenuHelper.MIN_ITEM_HEIGHT_DEFAULT;
        int imageSize = 30;

        MenuParams menuParams = MenuHelper.getMenuParams(menuObjects, itemHeight, imageSize);
        int yPos = MenuHelper.getMenuYPos(fragmentActivity, menuParams, viewAnchor);

        // Here the second and fourth arguments come from the caller's showBottomOption and
        // fullScreen instead of fixed values. When centred, the last argument is the distance
        // between the screen height and the anchor's y position. For example, a screen height of
        // 1920 and an anchor at y 1500 give 420.
        final ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(
                menuParams,
                showBottomOption,
                centredInScreen,
                fullScreen,
                selectedPosition,
                centredInScreen ? 0 : yPos,
                selectedOffset,
                centredInScreen ? Math.abs(UIUtils.getScreenHeight(fragmentActivity) - UIUtils.getViewYPos(viewAnchor)) : 0
        );
        mMenuDialogFragment.setItemClickListener(onMenuItemClickListener);
        mMenuDialogFragment.show(fragmentActivity.getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
    }
}
