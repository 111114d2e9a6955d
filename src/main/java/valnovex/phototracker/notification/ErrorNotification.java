/*
 * Reports backend errors as a red warning notification that opens an error screen. A single lazily
 * created instance is shared; its context comes from the first get() call. Each notify call first
 * records the error as the last error in Settings, even when error pushes are turned off. It then
 * stores the title and description and rebuilds the content intent so that the ErrorActivity
 * intent carries them, and posts the text.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.ErrorActivity;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.ListUtils;

public class ErrorNotification extends BaseNotification
{
    private String mErrorDescription;
    private String mErrorTitle;

    /**
     * Shared by every caller of get(); later context arguments are ignored once it exists.
     */
    private static ErrorNotification mErrorNotification = null;

    private ErrorNotification(Context context)
    {
        super(context,
                NotificationDescriptor.ERROR,
                R.string.app_name,
                R.string.backend_upload_title,
                R.mipmap.ic_launcher_notification,
                android.R.drawable.stat_sys_warning
                );
        // The builder exists only if a context was given to the constructor. The stored
        // notification was built before this colour was set, but setNotification rebuilds it, so
        // posted errors are red.
        getStubNotificationBuilder().setColor(Color.rgb(255, 0, 0));
    }

    public static ErrorNotification get(Context context)
    {
        if( mErrorNotification == null )
            mErrorNotification = new ErrorNotification(context);
        return mErrorNotification;
    }

    @Override
    protected List<Intent> getIntents() {
        // Reads the title and description stored by the last notify call, which are null before
        // that.
        return ListUtils.createSingeObjectList(ErrorActivity.newIntent(getContext(), mErrorTitle, mErrorDescription));
    }

    @Override
    protected void onClear() {
    }

    @Override
    protected void onNotifyFinish() {
    }

    @Override
    protected boolean isNotificationVisible() {
        return Settings.get(getContext()).isErrorPushNotification();
    }

    @Override
    public void notify(String message) {
        // The one-argument form treats the message as the description and uses the download-error
        // title.
        notify(message, getContext().getResources().getString(R.string.backend_download_error_title));
    }

    public void notify(String errorDescription, String errorTitle) {
        // Recorded before the visibility check, so the last error is kept even when the
        // notification is suppressed.
        Settings.get(getContext()).setLastErrorException(ExceptionHelper.getBackendException(errorTitle, errorDescription));
        if( !isNotificationVisible() )
            return;
        mErrorTitle = errorTitle;
        mErrorDescription = errorDescription;
        // Must come after the fields are set; the pending intent is built from them at this point.
        assignContentIntent();
        // The posted text is a fixed finished-with-error message from resources, a space, then the
        // description. Unlike the base notify, this path does not reset the small icon or call
        // onAfterNotify.
        String message = getContext().getResources().getString(R.string.backend_upload_process_error_finished) + " " + errorDescription;
        setNotification(message);
    }

}
