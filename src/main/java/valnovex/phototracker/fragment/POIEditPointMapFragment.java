/*
 * Lets the user move a stored POI on a map and then either save the new position or discard it.
 * onCreate loads the POI by the UUID in the arguments. onCreateView wires the confirm, save and
 * cancel buttons, then swaps whatever sits in R.id.map_container for a map fragment chosen by the
 * map engine setting, and hands that fragment the POI and a callback. Through that callback the
 * map reports two events: entering move mode shows the move confirm frame, and a changed POI is
 * stored in mPOI and shows the save frame. Save writes mPOI to the database, cancel reloads the
 * stored POI into the map, and back is refused while a change is pending.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.vk.MapVKSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * The fragment to edit POI point location on the map
 *
 */
public class POIEditPointMapFragment extends BaseFragment {

    /**
     * Arguments key under which the caller puts the POI's UUID as a Serializable; readPOIObject
     * reads it back with this same key.
     */
    public static final String EXTRA_POI_UUID = "EXTRA_POI_UUID";

    /**
     * The current map child fragment, replaced by reCreateAndAttachMapFragment; readAndAssignPOI
     * only talks to it after an instanceof MapSupport check, while the button handlers cast it
     * directly.
     */
    private Fragment map_container;
    private Button cancel_button;
    private Button save_button;
    private ViewGroup save_confirm_frame;
    private Button move_point_confirm_button;
    private Button move_point_confirm_cancel_button;
    private ViewGroup move_point_confirm_frame;

    /**
     * Working copy of the POI: loaded from the database in onCreate and replaced by each
     * onPOIChanged callback; savePOI writes exactly this object.
     */
    private POI mPOI;

    /**
     * True from an onPOIChanged callback until the next save or cancel; while it is true,
     * onBackPressed refuses to leave.
     */
    private boolean mPOIChanged=false;

    /**
     * Prepare UI to where POI changed
     */
    private void onPOIPointChangedUI(){
        // Goes through runOnUiThread so the frame is shown and the flag set on the main thread,
        // whichever thread the map callback came from; the flag only flips when the runnable runs,
        // not when this method returns.
        getAvailableActivity(
                new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.setVisibility(save_confirm_frame, true);
                                        mPOIChanged = true;
                                    }
                                }
                        );
                    }
                }
        );

    }

    /**
     * Prepare UI for POI move point mode
     */
    private void onEnterMoveTrackPointModeUI(){
        // Only shows the move confirm frame; the confirm, save and cancel handlers hide it again
        // through clearEnterMovePOIPointModeUI.
        getAvailableActivity(
                new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.setVisibility(move_point_confirm_frame, true);
                                    }
                                }

                        );
                    }
                }
        );
    }

    /**
     * Clear POI changed state and prepare UI for it
     */
    private void clearPOIChangedStateUI(){
        // Applied directly on the calling thread, unlike the two show methods; every caller shown
        // is a click handler or onCreateView.
        UIUtils.setVisibility(save_confirm_frame, false);
        mPOIChanged = false;
    }

    /**
     * Clear POI edit point mode and prepare UI for it
     */
    private void clearEnterMovePOIPointModeUI(){
        UIUtils.setVisibility(move_point_confirm_frame, false);
    }

    private POI readPOIObject(){
        // Returns null when there are no arguments or no UUID under EXTRA_POI_UUID; otherwise it
        // returns whatever getActivePOIById finds, read fresh from the database on every call.
        if(Utils.isNull(getArguments())){
            return null;
        }
        POI poi = null;
        UUID poiUUID = (UUID) getArguments().getSerializable(EXTRA_POI_UUID);
        if(!Utils.isNull(poiUUID)){
            poi = POIDbHelper.get(getContext()).getActivePOIById(poiUUID);
        }
        return poi;
    }

    /**
     * Pushes a fresh database copy of the POI into the map, registers the edit callback again and
     * asks the map to redraw. mPOI is not touched here, so after a cancel the map shows the stored
     * point while mPOI still holds the object from the last onPOIChanged. Does nothing when there
     * is no map fragment or it is not a MapSupport.
     */
    private void readAndAssignPOI(){
        if(!Utils.isNull(map_container)){
            if(map_container instanceof MapSupport){
                POI poi = readPOIObject();
                ((MapSupport) map_container).setPOI(poi);
                ((MapSupport) map_container).setMapSupportEditPOIPointCallback(
                        new OnMapSupportEditPOIPointCallback(){

                            @Override
                            public void onEnterMovePOIPointMode() {
                                onEnterMoveTrackPointModeUI();
                            }

                            @Override
                            public void onPOIChanged(POI poi) {
                                // Order matters: mPOI must hold the moved POI before the save
                                // frame appears, because Save writes mPOI.
                                setPOI(poi);
                                onPOIPointChangedUI();
                            }
                        }
                );
                ((MapSupport) map_container).updateContentUI();
            }
        }

    }

    /**
     * Create fragment with map
     * @return map fragment for the current map engine
     */
    private Fragment createMapFragment(){
        // Stays null if the engine setting matches none of the four cases.
        Fragment fragment = null;
        switch(Settings.get(getContext()).getMapEngine()){
            case OPEN_STREET_MAP:{
                fragment = MapOpenStreetSupportFragment.newInstance(null, false, MapModes.POI_POINT_EDITOR);
                break;
            }
            case GOOGLE_MAP:{
                fragment = MapGoogleSupportFragment.newInstance(null, false, MapModes.POI_POINT_EDITOR);
                break;
            }
            case YANDEX_MAP:{
                fragment = MapYandexSupportFragment.newInstance(null, false, MapModes.POI_POINT_EDITOR);
                break;
            }
            case RUSTORE_MAP:{
                // The only branch that passes true as the second argument; every branch passes
                // null first and the POI_POINT_EDITOR mode.
                fragment = MapVKSupportFragment.newInstance(null, true, MapModes.POI_POINT_EDITOR);
                break;
            }
        }
        return fragment;
    }

    /**
     * Recreate Map fragment and attach it to UI
     */
    private void reCreateAndAttachMapFragment(){
        getAvailableActivity(
                new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        FragmentManager fm = activity.getSupportFragmentManager();
                        // Looks up any fragment already in the container so it can be removed in
                        // the same transaction, which keeps a second map from being added into
                        // that container.
                        map_container = fm.findFragmentById(R.id.map_container);
                        FragmentTransaction ft = fm.beginTransaction();
                        if(!Utils.isNull(map_container)){
                            ft.remove(map_container);
                        }
                        map_container = createMapFragment();
                        // The POI and callback are set on the new fragment before it is even added
                        // to the transaction, so they are in place before it starts its own
                        // lifecycle.
                        readAndAssignPOI();
                        ft.add(R.id.map_container, map_container);
                        ft.commit();
                    }
                }
        );
    }

    /**
     * Return POI object associated with this fragment
     * @return POI object
     */
    public POI getPOI(){
        return mPOI;
    }

    /**
     * return true if POI changed in UI side
     * @return is POI changed
     */
    public boolean isPOIChanged(){
        return mPOIChanged;
    }

    /**
     * Before we exit - ask save POI or rollback it
     * @return false if POI has unsaved changes
     */
    @Override
    public boolean onBackPressed(){
        // Returns false without calling the base handling and blinks the save frame to point at
        // the pending choice; back proceeds normally only once Save or Cancel has cleared the
        // flag.
        if(isPOIChanged()){
            UIUtils.blink(save_confirm_frame);
            return false;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mPOI is loaded only here; the later reloads in readAndAssignPOI go to the map alone.
        mPOI = readPOIObject();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_poi_edit_point_map, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        move_point_confirm_frame = (ViewGroup) v.findViewById(R.id.move_point_confirm_frame);
        move_point_confirm_button = (Button) v.findViewById(R.id.move_point_confirm_button);
        // Confirm and its cancel only end the map's move mode and hide the confirm frame; the save
        // or discard decision for the POI is left to the save frame.
        move_point_confirm_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MapSupport)map_container).commitMoveTrackPointMode();
                        clearEnterMovePOIPointModeUI();
                    }
                }
        );
        move_point_confirm_cancel_button = (Button) v.findViewById(R.id.move_point_confirm_cancel_button);
        move_point_confirm_cancel_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MapSupport)map_container).rollbackMoveTrackPointMode();
                        clearEnterMovePOIPointModeUI();
                    }
                }
        );

        save_confirm_frame = (ViewGroup) v.findViewById(R.id.save_confirm_frame);
        save_button = (Button) v.findViewById(R.id.save_button);
        // Save writes mPOI and reloads the stored POI into the map, then hides both frames and
        // clears the changed flag so that back works again.
        save_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        savePOI();
                        readAndAssignPOI();

                        clearPOIChangedStateUI();

                        clearEnterMovePOIPointModeUI();
                    }
                }
        );
        cancel_button = (Button) v.findViewById(R.id.cancel_button);
        // Cancel first ends any open move mode with a rollback, then reloads the POI from the
        // database into the map so the map drops its moved copy, and finally clears the changed
        // state.
        cancel_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MapSupport)map_container).rollbackMoveTrackPointMode();
                        clearEnterMovePOIPointModeUI();

                        readAndAssignPOI();

                        clearPOIChangedStateUI();

                        clearEnterMovePOIPointModeUI();
                    }
                }
        );

        // Starting state: the move confirm frame is hidden, the map is built and attached, and the
        // changed flag and save frame are cleared.
        clearEnterMovePOIPointModeUI();

        reCreateAndAttachMapFragment();
        clearPOIChangedStateUI();

        return v;
    }

    /**
     * Save changes to DB
     */
    private void savePOI(){
        // Returns silently without a POI or a context, so the activity result is marked OK only
        // after a database update has been issued.
        if(Utils.isNull(getPOI())){
            return;
        }
        if(Utils.isNull(getContext())){
            return;
        }
        POIDbHelper.get(getContext()).update(getPOI());
        setActivityResultOK();

        readAndAssignPOI();
    }

    /**
     * Set POI associated with this fragment
     * @param poi POI object
     */
    public void setPOI(POI poi){
        mPOI = poi;
    }

}
