/*
 * Application subclass that starts the VK SDK, Yandex MapKit, the VK map helper and osmdroid's zip
 * archive provider when the process starts, and watches every activity through lifecycle
 * callbacks. Created activities are kept in a static list until they are destroyed, so
 * getActivityByComponentName can find a live one. A counter of started activities detects when the
 * app comes to the foreground, and then AccessDeniedActivity is launched if Settings reports
 * access denied. The VK token-expired handler clears the stored token through updateVKAccessToken,
 * which saves and uploads the current user.
 */
package valnovex.phototracker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.yandex.mapkit.MapKitFactory;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.modules.ArchiveFileFactory;

import valnovex.phototracker.activity.AccessDeniedActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.maps.openstreet.OfflineFolderArchiveFile;
import valnovex.phototracker.maps.vk.VKMapHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TravelTrackerApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Set in onCreate, so getContext returns null before the application has been created.
	 */
	private static TravelTrackerApplication instance;
	private static final String API_YANDEX_KEY = "YOUR_YANDEX_MAPKIT_API_KEY";
	/**
	 * Static, so it outlives any one activity; it holds activities in creation order, appended in
	 * onActivityCreated and removed in onActivityDestroyed.
	 */
	private final static List<Activity> mActivityStack = new ArrayList<>();
	/**
	 * Number of activities currently started; it goes from 0 to 1 when the app becomes visible.
	 */
	private int activityReferences = 0;
	/**
	 * Recorded at each stop so the next start can tell a configuration recreate from a real return
	 * to the app.
	 */
	private boolean isActivityChangingConfigurations = false;

	public static Activity getActivityByComponentName( final ComponentName componentName )
	{
		if (Utils.isNull( componentName )) { return null; }
		// Searches a reversed copy so the most recently created match wins; with two live
		// instances of one component, the later one is returned.
		for (Activity activity: ListUtils.getReversedCopy( mActivityStack )) {
			if (Utils.isNull( activity )) { continue; }
			if (componentName.equals( activity.getComponentName() )) {
				return activity;
			}
		}
		return null;
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	private void initYandexMap() {
        MapKitFactory.setApiKey( API_YANDEX_KEY );
	}

	/**
	 * On token expiry, an empty token is written to the current user, which is then persisted and
	 * uploaded.
	 */
	VKTokenExpiredHandler mVKTokenExpiredHandler = new VKTokenExpiredHandler() {
		@Override
		public void onTokenExpired() {
			updateVKAccessToken( StringUtils.EMPTY_STRING, getApplicationContext() );
		}
	};

	public static void updateVKAccessToken( final String vkAccessToken, final Context context ) {
		if (Utils.isNull( context )) { return; }
		// The token is set, saved locally, then uploaded, so the upload sends the saved user;
		// without a context or a current user the method returns and nothing changes.
		User currentUser = CurrentUser.get( context ).getCurrentUser();
		if (Utils.isNull( currentUser )) { return; }
		UserHelper.setVKAccessToken( currentUser, vkAccessToken );
		CurrentUser.get( context ).saveCurrentUser( currentUser );
		CurrentUser.get( context ).uploadCurrentUser();
	}

	@Override
	public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
		mActivityStack.add( activity );
	}

	@Override
	public void onActivityDestroyed( Activity activity ) {
		mActivityStack.remove( activity );
	}

	@Override public void onActivityStarted( Activity activity )
	{
		// checking when user opens application.
		activityReferences++;
		// Example: rotating the only visible activity stops it with isChangingConfigurations true
		// and drops the count to 0; the recreated activity raises it to 1, but the flag skips the
		// access check. A real return from the background has the flag false and runs the check.
		if (activityReferences == 1 && !isActivityChangingConfigurations) {
			// Skipped when AccessDeniedActivity itself starts, so it does not launch another copy
			// of itself.
			if (!activity.getClass().getName().equals( AccessDeniedActivity.class.getName() )) {
				if (Settings.get( getApplicationContext() ).isAccessDenied()) {
					Intent intent = AccessDeniedActivity.newIntent( activity );
					if (!Utils.isNull( intent )) {
						intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						activity.startActivity( intent );
					}
				}
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity)
	{
		isActivityChangingConfigurations = activity.isChangingConfigurations();
		activityReferences--;
		if (activityReferences == 0 && !isActivityChangingConfigurations) {
			if (activity.getClass().getName().equals( AccessDeniedActivity.class.getName() )) { return; }
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// Lifecycle callbacks are registered here, before any activity is created, so the stack
		// and the counter see every activity.
		VK.initialize( getApplicationContext() );
		VK.addTokenExpiredHandler( mVKTokenExpiredHandler );
		registerActivityLifecycleCallbacks( this );
		initYandexMap();
		VKMapHelper.Companion.initRuStore();
		VKMapHelper.Companion.restoreMapState( getApplicationContext() );
		// Makes osmdroid open files with the zip extension through OfflineFolderArchiveFile.
		ArchiveFileFactory.registerArchiveFileProvider( OfflineFolderArchiveFile.class, "zip" );
	}
}
