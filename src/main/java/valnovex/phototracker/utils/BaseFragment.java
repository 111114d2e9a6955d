/*
 * Gives the app's fragments shared helpers for reaching the host activity, setting its result,
 * closing it and updating views. Most helpers that need the activity go through
 * getAvailableActivity. If an activity is attached, the callback runs at once; otherwise it waits
 * in mActivityEnabledListener until onAttach runs it. The result helpers put RESULT_OK on the
 * host, sometimes with ACTIVITY_NEED_RECREATE set to true, and the close variants then finish the
 * activity. The plain view helpers forward to UIUtils, and the OnUiThread variants post that same
 * work to the activity's UI thread.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.Serializable;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.fragment.ActivityEnabledListener;

public abstract class BaseFragment extends Fragment {
    public static final String TAG = "BaseFragment";

    /**
     * Holds at most one pending callback. A second getAvailableActivity call made while no
     * activity is attached replaces the first, so only the latest one runs on attach.
     */
    private ActivityEnabledListener mActivityEnabledListener;
    /**
     * Extra key placed in the result intent with Boolean true by the NeedRestart helpers, both
     * here and in BasePreferenceFragmentCompat.
     */
    public static final String ACTIVITY_NEED_RECREATE = "ACTIVITY_NEED_RECREATE";

    /**
     * The base answer is true for every fragment; subclasses override it to report something else
     * to the caller.
     */
    @SuppressWarnings("unused")
    public boolean onBackPressed() {
        return true;
    }

    @SuppressWarnings("unused")
    public void updateUI() {
    }


    public void bringToFront(final View view) {
        UIUtils.bringToFront(view);
    }

    /**
     * Deferred until an activity exists, then posted to its UI thread. A failure inside
     * UIUtils.bringToFront is logged as a warning with its stack trace instead of being thrown.
     */
    public void bringToFrontOnUiThread(final View view) {
        getAvailableActivity(new ActivityEnabledListener() {
            public void onActivityEnabled(FragmentActivity activity)
            {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            UIUtils.bringToFront(view);
                        } catch (Exception e) {
                            Log.w(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
                        }
                    }
                });
            }
        });
    }

    public void finish() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                activity.finish();
            }
        });
    }

    /**
     * With an attached activity, the listener runs synchronously on the calling thread. Without
     * one, it waits in mActivityEnabledListener until onAttach delivers it.
     */
    protected void getAvailableActivity(ActivityEnabledListener listener) {
        FragmentActivity activity = getActivity();
        if (Utils.isNull(activity)) {
            mActivityEnabledListener = listener;
        } else {
            listener.onActivityEnabled(activity);
        }
    }

    protected int getDefaultTextColor() {
        return UIUtils.getDefaultTextColor(getContext());
    }

    /**
     * Runs the pending listener and then clears it so it fires once. The host must be a
     * FragmentActivity, or the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!Utils.isNull(mActivityEnabledListener)) {
            mActivityEnabledListener.onActivityEnabled((FragmentActivity) activity);
            mActivityEnabledListener = null;
        }
    }

    /**
     * Same delivery as the Activity overload. Whichever overload runs first clears the field, so
     * the listener does not fire a second time if both are invoked during attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!Utils.isNull(mActivityEnabledListener)) {
            mActivityEnabledListener.onActivityEnabled((FragmentActivity) context);
            mActivityEnabledListener = null;
        }
    }

    /**
     * The default up action finishes the host activity. It goes through getAvailableActivity, so a
     * click that arrives while the fragment is detached is held until attach.
     */
    protected void resetTitleAndAddBackButton(View rootView, Integer toolbarResId) {
        resetTitleAndAddBackButton(rootView, toolbarResId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        if (!Utils.isNull(activity)) {
                            activity.finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Installs the Toolbar found by toolbarResId as the support action bar, shows the up arrow and
     * sets the title to StringUtils.EMPTY_STRING. It returns without doing anything if rootView is
     * null, no view matches the id, or there is no activity. The host must be an AppCompatActivity
     * or the cast throws.
     */
    protected void resetTitleAndAddBackButton(View rootView, Integer toolbarResId, View.OnClickListener listener) {
        if (Utils.isNull(rootView)) return;
        Toolbar toolbar = (Toolbar) rootView.findViewById(toolbarResId);
        if (Utils.isNull(toolbar)) return;

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (Utils.isNull(appCompatActivity)) return;

        appCompatActivity.setSupportActionBar(toolbar);

        // Clicks on the navigation (up) icon go to the given listener.
        toolbar.setNavigationOnClickListener(listener);

        if (!Utils.isNull(appCompatActivity.getSupportActionBar())) {
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            appCompatActivity.getSupportActionBar().setTitle(StringUtils.EMPTY_STRING);
        }
    }

    /**
     * If there is no activity, the action is held until attach. It then runs through
     * Activity.runOnUiThread, which runs it immediately when the caller is already on the UI
     * thread.
     */
    protected void runOnUiThread(final Runnable action) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(action);
            }
        });
    }

    public void setActivityResultOK() {
        setActivityResultOK(new Intent());
    }

    /**
     * Sets RESULT_OK right away on the given activity, with a new intent whose extras hold only
     * key mapped to serializable. A null activity makes this a no-op instead of a deferred call.
     */
    protected void setActivityResultOK(Activity activity, String key, Serializable serializable) {
        if (Utils.isNull(activity)) return;
        Bundle bundle =  new Bundle();
        bundle.putSerializable(key, serializable);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        activity.setResult(Activity.RESULT_OK, intent);
    }

    protected void setActivityResultOK(final Intent data) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
            }
        });
    }

    /**
     * The intent with its single extra is built now, but setResult may run later through
     * getAvailableActivity when the fragment attaches.
     */
    protected void setActivityResultOK(String key, Serializable serializable) {
        Bundle bundle =  new Bundle();
        bundle.putSerializable(key, serializable);
        final Intent data = new Intent();
        data.putExtras(bundle);

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.setResult(Activity.RESULT_OK, data);
            }
        });
    }

    /**
     * setResult comes before finish so the result is in place when the activity closes. The empty
     * intent carries no extras.
     */
    public void setActivityResultOKAndClose() {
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
     * For example, the host receives RESULT_OK with ACTIVITY_NEED_RECREATE set to true in its
     * result intent and is then finished, both inside the same callback.
     */
    protected void setActivityResultOKAndCloseNeedRestart() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                setActivityResultOKNeedRestart(activity);
                activity.finish();
            }
        });
    }

    protected void setActivityResultOKNeedRestart() {
        setActivityResultOK(ACTIVITY_NEED_RECREATE, true);
    }

    protected void setActivityResultOKNeedRestart(Activity activity) {
        setActivityResultOK(activity, ACTIVITY_NEED_RECREATE, true);
    }

    /**
     * A null layout returns before anything is scheduled. Otherwise the change goes through
     * runOnUiThread, and any exception it throws is caught there.
     */
    protected void setRefreshingOnUiThread(final SwipeRefreshLayout swipe_refresh_layout, final boolean bRefreshing) {
        if (Utils.isNull(swipe_refresh_layout)) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UIUtils.setRefreshing(swipe_refresh_layout, bRefreshing);
                } catch (Exception e) {

                }
            }
        });
    }

    // ---------------------------------------------------------- UI utils ----------------------------------------------------

    public static void setImageResource(ImageView imageView, int resourceId) {
        UIUtils.setImageResource(imageView, resourceId);
    }

    protected static void setTextColor(TextView textView, final Integer textColorInt) {
        UIUtils.setTextColor(textView, textColorInt);
    }

    protected static void setTextColorRes(TextView textView, final Integer textColorRes, Context context) {
        UIUtils.setTextColorRes(textView, textColorRes, context);
    }

    protected void setText(TextView v, String text) {
        UIUtils.setText(v, text);
    }

    /**
     * Same pattern as bringToFrontOnUiThread: the call is deferred until attach, posted to the UI
     * thread, and any failure is logged with its stack trace.
     */
    protected void setVisibilityOnUiThread(final View v, final boolean visibility) {
        getAvailableActivity(new ActivityEnabledListener() {
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            UIUtils.setVisibility(v, visibility);
                        } catch (Exception e) {
                            Log.w(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
                        }
                    }
                });
            }
        });
    }

    /**
     * The direct forms switch no threads and apply the change on the calling thread.
     */
    protected void setVisibility(View v, boolean visible) {
        UIUtils.setVisibility(v, visible);
    }

    protected void setVisibility(MenuItem menuItem, boolean visible) {
        UIUtils.setVisibility(menuItem, visible);
    }

    /**
     * Adds a VERTICAL DividerItemDecoration drawn with drawableResId. The decoration takes the
     * RecyclerView's own context, while the drawable is loaded through the given context. Nothing
     * is added if the Utils.isNullVarArgs guard trips or the drawable comes back null.
     */
    protected void addRecycleViewDivider(RecyclerView recyclerView, Integer drawableResId, Context context) {
        if (Utils.isNullVarArgs(recyclerView, drawableResId, context)) return;
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (Utils.isNull(drawable)) return;
        dividerItemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

}
