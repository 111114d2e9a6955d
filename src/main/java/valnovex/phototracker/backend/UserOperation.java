/*
 * Runs one of six account requests against the backend in an asynchronous task: login, Google
 * login, register, change, reset password or delete. It passes the resulting User, or an error
 * text, to OnUserOperationCompleted. Each public method sets mMode and then starts a new
 * AsyncUserOperation. getURLString builds the request URL from mUserTemplate for that mode. doWork
 * posts the template for CHANGE, or reads the response body for the other modes. onPostExecute
 * stops the spinner and picks onTaskFailed or onTaskCompleted depending on whether an error text
 * was set.
 */
package valnovex.phototracker.backend;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import valnovex.phototracker.R;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.http.HttpResponse;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

public class UserOperation {

    public static final String TAG = "PhotoTrackerLogin";

    /**
     * Chooses both the URL built by getURLString and, for CHANGE only, the POST path in doWork.
     */
    enum Modes {
        LOGIN, GOOGLE_LOGIN, REGISTER, CHANGE, RESET_PASSWORD, DELETE
    }

    private Activity mActivity;
    private Context mContext;
    private OnUserOperationCompleted mCallback;
    private Modes mMode;
    /**
     * Supplies every request parameter. change() overwrites its locale before sending.
     */
    private User mUserTemplate;

    public UserOperation(User user, Context context, Activity activity, OnUserOperationCompleted callback) {
        mUserTemplate = user;
        mActivity = activity;
        mContext = context;
        mCallback = callback;
    }

    private class AsyncUserOperation extends AsyncTaskRunner<Void> {
        /**
         * Stays null after a failure, and also when the server answers with error code 0 but no
         * user. In that case the callback receives null.
         */
        User mUser = null;
        private String mErrorDescription;
        private SpinnerProgress mSpinnerProgress;

        /**
         * The user parameter is used only for CHANGE. The other modes take their data from
         * mUserTemplate through getURLString.
         */
        private void doWork(User user) throws PhotoTrackerException {
            HttpURLConnection connection = null;
            String strJSON = null;
            try {
                URL url = new URL(getURLString());
                HttpResponse response = null;
                if (mMode == Modes.CHANGE) {
                    // processPostObject may return a User or an HttpResponse. Any other result
                    // leaves both null, which ends in the exception below with a null body text.
                    Object result = PhotoTrackerBackend.processPostObject(url, user, mContext, User.class);
                    if (result instanceof User)
                        mUser = (User) result;
                    else if (result instanceof HttpResponse)
                        response = (HttpResponse) result;
                } else { // LOGIN, GOOGLE_LOGIN, REGISTER, RESET_PASSWORD, DELETE
                    connection = UrlUtils.openTrustedConnection(url, "www.backend-host.example");

                    // The whole body is read as one string so it can be parsed twice below.
                    strJSON = UrlUtils.getStringFromStream(new InputStreamReader(connection.getInputStream()));
                    // The same text is parsed both as a User and as an HttpResponse, using the
                    // no-exception variants. The check below decides which of the two applies.
                    mUser = AppGson.get().fromJsonNoException(strJSON, User.class);
                    response = AppGson.get().fromJsonNoException(strJSON, HttpResponse.class);
                }
                // A user counts as returned only if it has an email. For example, a body whose
                // HttpResponse has error code 5 throws with that response, while error code 0
                // without an email leaves mUser null and does not throw.
                if (Utils.isNull(mUser) || Utils.isNull(mUser.getEmail())) {
                    if (Utils.isNull(response))
                        throw new PhotoTrackerException(strJSON);
                    if (response.getErrorCode() != 0) {
                        throw new PhotoTrackerException(response);
                    } else {
                        mUser = null;
                    }
                }
            } catch (PhotoTrackerException e) {
                // Rethrown unchanged so that doInBackground can turn its response into a message.
                // Other exceptions are wrapped with their toString followed by " Failed user
                // operation."
                throw e;
            } catch (Exception e) {
                String errorDesc = e.toString() + " Failed user operation.";
                mUser = null;
                throw new PhotoTrackerException(errorDesc);
            } finally {
                // A connection is opened only outside CHANGE, so it is null for CHANGE and nothing
                // is disconnected.
                if (connection != null)
                    connection.disconnect();
            }
        }

        private String getURLString() {
            // Each query value below goes through Uri.encode, so characters such as & or = in a
            // password cannot split the query string.
            String addInfoJSON = AppGson.get().getGson().toJson(mUserTemplate.getAddInfo(), UserAddInfo.class);
            if (mMode == Modes.REGISTER) {
                return PhotoTrackerBackend.URL_REGISTER
                        + "?email=" + Uri.encode(mUserTemplate.getEmail())
                        + "&password=" + Uri.encode(mUserTemplate.getPassword())
                        + "&name=" + Uri.encode(mUserTemplate.getName())
                        + "&fullname=" + Uri.encode(mUserTemplate.getFullName())
                        + "&flickr_access_token=" + Uri.encode(mUserTemplate.getFlickrAccessToken())
                        + "&flickr_access_token_secret=" + Uri.encode(mUserTemplate.getFlickrAccessTokenSecret())
                        + "&add_info=" + Uri.encode(addInfoJSON)
                        + "&locale=" + Uri.encode(mUserTemplate.getLocale());
            } else if (mMode == Modes.LOGIN) {
                return PhotoTrackerBackend.URL_LOGIN
                        + "?email=" + Uri.encode(mUserTemplate.getEmail())
                        + "&password=" + Uri.encode(mUserTemplate.getPassword())
                        + "&add_info=" + Uri.encode(addInfoJSON)
                        + "&locale=" + Uri.encode(mUserTemplate.getLocale());
            } else if (mMode == Modes.GOOGLE_LOGIN) {
                return PhotoTrackerBackend.URL_LOGIN_REGISTER_GOOGLE
                        + "?google_id=" + Uri.encode(mUserTemplate.getGoogleId())
                        + "&google_email=" + Uri.encode(mUserTemplate.getGoogleEmail())
                        + "&name=" + Uri.encode(mUserTemplate.getName())
                        + "&fullname=" + Uri.encode(mUserTemplate.getFullName())
                        + "&flickr_access_token=" + Uri.encode(mUserTemplate.getFlickrAccessToken())
                        + "&flickr_access_token_secret=" + Uri.encode(mUserTemplate.getFlickrAccessTokenSecret())
                        + "&add_info=" + Uri.encode(addInfoJSON)
                        + "&locale=" + Uri.encode(mUserTemplate.getLocale());
            } else if (mMode == Modes.CHANGE) {
                String strUserJSON = AppGson.get().getGson().toJson(mUserTemplate, User.class);
                // The CHANGE URL carries only the access token, and the user data travels in the
                // POST body. A null token throws here, and doWork wraps that into a
                // PhotoTrackerException.
                return PhotoTrackerBackend.URL_APPLY
                        + "?access_token="  + Uri.encode(mUserTemplate.getAccessToken().toString());
            } else if (mMode == Modes.RESET_PASSWORD) {
                return PhotoTrackerBackend.URL_RESET_PASSWORD
                        + "?email=" + Uri.encode(mUserTemplate.getEmail());
            } else if (mMode == Modes.DELETE) {
                // DELETE also requires a non-null access token on the template.
                return PhotoTrackerBackend.URL_DELETE_CURRENT_USER
                        + "?access_token="  + Uri.encode(mUserTemplate.getAccessToken().toString());
            }

            // A mode with no matching branch gives an empty string. new URL then throws a
            // MalformedURLException, which doWork reports as a failed operation.
            return StringUtils.EMPTY_STRING;
        }

        private boolean isErrorHappenned() {
            return !StringUtils.isNullOrBlank(getErrorDescription());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                doWork(mUserTemplate);
            } catch (PhotoTrackerException e) {
                // PhotoTrackerException supplies a message built with the context, and any other
                // exception falls back to its toString.
                setErrorDescription(e.getResponseErrorMessage(mContext));
            } catch (Exception e) {
                setErrorDescription(e.toString());
            }
            return null;
        }

        public String getErrorDescription() {
            return mErrorDescription;
        }

        @Override
        protected void onPostExecute() {

            try {
                // mSpinnerProgress is null when no activity was given. The resulting exception is
                // swallowed so the callback still runs.
                mSpinnerProgress.stop();
            } catch (Exception e) {
            }

            // The callback is optional, and with null the result is discarded.
            if (!Utils.isNull(mCallback)) {
                if (isErrorHappenned())
                    mCallback.onTaskFailed(getErrorDescription());
                else {
                    mCallback.onTaskCompleted(mUser);
                }
            }

        }

        @Override
        protected void onPreExecute() {

            // Resets the error to empty, which isErrorHappenned reads as success, so a run that
            // throws nothing reports mUser.
            setErrorDescription(StringUtils.EMPTY_STRING);
            // A spinner is shown only when an activity is available to host it.
            if (!Utils.isNull(mActivity))
                mSpinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, mActivity);
        }

        public void setErrorDescription(String errorDescription) {
            mErrorDescription = errorDescription;
        }
    }

    private void runTask() {
        new AsyncUserOperation().executeAsync();
    }

    public void change() {
        mMode = Modes.CHANGE;
        // Stamps the template with the device's default locale, for example "en_US", before it is
        // posted.
        mUserTemplate.setLocale(Locale.getDefault().toString());
        runTask();
    }

    public void delete() {
        // Every public method sets the mode first, because runTask and the task read mMode only
        // after it starts.
        mMode = Modes.DELETE;
        runTask();
    }

    public void login() {
        mMode = Modes.LOGIN;
        runTask();
    }

    public void loginOrRegisterGoogle() {
        mMode = Modes.GOOGLE_LOGIN;
        runTask();
    }

    public void register() {
        mMode = Modes.REGISTER;
        runTask();
    }

    public void resetPassword() {
        mMode = Modes.RESET_PASSWORD;
        runTask();
    }

}
