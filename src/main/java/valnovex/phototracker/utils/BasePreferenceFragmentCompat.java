/*
 * The preference-screen counterpart of BaseFragment, using the same deferral scheme.
 * getAvailableActivity runs a callback now if an activity is attached, and otherwise keeps it in
 * aeListener for onAttach to run. The result helpers build on this to set RESULT_OK, optionally
 * with BaseFragment.ACTIVITY_NEED_RECREATE, and to finish the host. onCreateView also removes the
 * padding from the framework list view.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import valnovex.phototracker.fragment.ActivityEnabledListener;

public abstract class BasePreferenceFragmentCompat extends PreferenceFragmentCompat {

    /**
     * Protected, so subclasses can see it as well. It holds one pending callback, which any later
     * call made while detached replaces.
     */
    protected ActivityEnabledListener aeListener;

    protected void getAvailableActivity(ActivityEnabledListener listener) {
        if (getActivity() == null) {
            aeListener = listener;
        } else {
            listener.onActivityEnabled(getActivity());
        }
    }

    /**
     * Delivers and clears the pending callback so it runs once. The host must be a
     * FragmentActivity for the cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (aeListener != null) {
            aeListener.onActivityEnabled((FragmentActivity) activity);
            aeListener = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (aeListener != null) {
            aeListener.onActivityEnabled((FragmentActivity) context);
            aeListener = null;
        }
    }

    public boolean onBackPressed() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Looks for android.R.id.list in the view built by super. If the layout has no such view,
        // the view is returned unchanged.
        View list = view.findViewById(android.R.id.list);
        if (!Utils.isNull(list)) {
            list.setPadding(0, 0, 0, 0);
        }

        return view;
    }

    public void setActivityResultOK() {
        setActivityResultOK(new Intent());
    }

    protected void setActivityResultOK(final Intent data) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
            }
        });
    }

    public void setActivityResultOKAndClose() {
        setActivityResultOK();
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        });
    }

    protected void setActivityResultOKAndClose(final Intent data) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }

    /**
     * Uses the extra key from BaseFragment, so both fragment types report a restart under the same
     * name. The close overload sets RESULT_OK with this intent and then finishes.
     */
    protected void setActivityResultOKAndCloseNeedRestart() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BaseFragment.ACTIVITY_NEED_RECREATE, true);
        final Intent data = new Intent();
        data.putExtras(bundle);
        setActivityResultOKAndClose(data);
    }

    protected void setActivityResultOKNeedRestart() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BaseFragment.ACTIVITY_NEED_RECREATE, true);
        final Intent data = new Intent();
        data.putExtras(bundle);
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
            }
        });
    }
}
