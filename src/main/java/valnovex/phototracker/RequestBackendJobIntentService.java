/*
 * Background job that, when enqueued, runs the access-denied check and then the update request
 * with the application Context. The incoming Intent is not read, and null callbacks mean neither
 * result is reported back.
 */
package valnovex.phototracker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class RequestBackendJobIntentService extends JobIntentService {

    /**
     * JobIntentService requires the same job id on every enqueueWork call for this class.
     */
    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, RequestBackendJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        RequestBackendHelper.requestAccessDeniedState(getApplicationContext(), null);
        RequestBackendHelper.requestUpdates(getApplicationContext(), null);
    }

}
