package valnovex.phototracker.mailru;

import android.content.Context;

import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;

public class MailRUHelper {

    /**
     * Gets a session key for the stored refresh token, then uploads the photos of a track or POI to
     * Mail.ru; the callback may be null. Without a session key the upload task reports the failure.
     */
    public static MailRUUploadTask startUpload(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback) {
        final MailRUUploadTask uploadTask = new MailRUUploadTask(obj, context, callback);
        new MailRUAuthTokenTask(context, uploadTask::setClientId) {
            @Override
            protected void onPostExecute() {
                uploadTask.executeAsync();
            }
        }.executeAsync();
        return uploadTask;
    }
}
