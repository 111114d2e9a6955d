/*
 * Exception for backend failures that can optionally hold the HTTP response behind them. It turns
 * that response into a readable message built from localized labels.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.R;
import valnovex.phototracker.http.HttpResponse;
import valnovex.phototracker.utils.Utils;

public class PhotoTrackerException extends Exception {

    /**
     * This is null when the exception was built from a plain message.
     */
    HttpResponse mResponse;

    public PhotoTrackerException(String s) {
        super(s);

        mResponse = null;
    }

    /**
     * response must be non-null; its error description becomes the exception message.
     */
    public PhotoTrackerException(HttpResponse response) {
        super(response.getErrorDescription());

        mResponse = response;
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    /**
     * Without a response, this returns the plain message. With one, the text takes the form code
     * label, code, description label, description. For example, code 500 with description "Server
     * error" gives the code label, then 500, then the description label, then "Server error", all
     * separated by spaces. When additional info is non-null, a newline, the add-info label,
     * another newline and the info text are appended.
     */
    public String getResponseErrorMessage(Context context) {
        if (Utils.isNull(mResponse)) {
            return getMessage();
        } else {
            String errDescription = context.getResources().getString(R.string.backend_error_code_title) + " "
                    + mResponse.getErrorCode() + " "
                    + context.getResources().getString(R.string.backend_error_description_title) + " "
                    + mResponse.getErrorDescription()
                    + (Utils.isNull(mResponse.getAdditionalErrorInfo()) ? "" : ("\n"
                    + context.getResources().getString(R.string.backend_error_description_add_info) + "\n"
                    + mResponse.getAdditionalErrorInfo()));
            return errDescription;
        }
    }

}
