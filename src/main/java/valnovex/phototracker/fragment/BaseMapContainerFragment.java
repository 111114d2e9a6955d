/*
 * Shared base for screens that host a map. It builds a map fragment for the engine chosen in
 * Settings and swaps it into R.id.map_container. reCreateAndAttachMapFragment waits for an
 * available activity, replaces any fragment already in the container within one transaction, and
 * hands the new fragment to an optional callback so the caller can keep or configure it.
 */
package valnovex.phototracker.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.vk.MapVKSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.Utils;

/**
 * Fragment with common methods of map container fragments
 */

public class BaseMapContainerFragment extends BaseFragment {
    /**
     * Receives the newly added map fragment from reCreateAndAttachMapFragment.
     */
    public interface onReCreateMapCallback {
        void onComplete(Fragment mapFragment);
    }

    // creates the map fragment of the map engine selected in settings
    protected Fragment createMapFragment(MapModes mapMode, boolean readOnly) {
        Fragment result;
        // Every MapModes value and the readOnly flag are passed unchanged to whichever engine is
        // selected.
        switch (Settings.get(getContext()).getMapEngine()) {
            case OPEN_STREET_MAP:
                result = MapOpenStreetSupportFragment.newInstance(null, readOnly, mapMode);
                break;
            case GOOGLE_MAP:
                result = MapGoogleSupportFragment.newInstance(null, readOnly, mapMode);
                break;
            case RUSTORE_MAP:
                result = MapVKSupportFragment.newInstance(null, readOnly, mapMode);
                break;
            case YANDEX_MAP:
                result = MapYandexSupportFragment.newInstance(null, readOnly, mapMode);
                break;
            default:
                // Any engine value without a case throws an error instead of returning, so callers
                // never receive a null fragment.
                throw new IncompatibleClassChangeError();
        }
        return result;
    }

    /**
     * Re-creates the map fragment inside the map container
     * and passes the new fragment to the callback.
     */
    protected void reCreateAndAttachMapFragment(MapModes mapMode, boolean readOnly,
                                                onReCreateMapCallback onCallback) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment existingFragment = fm.findFragmentById(R.id.map_container);
                // Removal and addition share one transaction, so the old and new maps are swapped
                // together when it executes.
                FragmentTransaction ft = fm.beginTransaction();
                // delete current map model
                if (!Utils.isNull(existingFragment)) {
                    ft.remove(existingFragment);
                }
                Fragment mapSupportFragment =
                        createMapFragment(mapMode, readOnly);
                ft.add(R.id.map_container, mapSupportFragment);
                // commit only schedules the transaction, so the callback below may receive the
                // fragment before it is attached or has a view.
                ft.commit();
                // A null callback is allowed; the swap still happens.
                if (!Utils.isNull(onCallback)) {
                    onCallback.onComplete(mapSupportFragment);
                }
            }
        });
    }
}
