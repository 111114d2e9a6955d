/*
 * Exception for failed backend work that keeps the HTTP response behind it, if any, and the moment
 * the exception was created.
 */
package valnovex.phototracker;

import java.util.Calendar;
import java.util.Date;

import valnovex.phototracker.http.HttpResponse;
import valnovex.phototracker.utils.Utils;

public class BackendException extends Exception
{

    private HttpResponse mHttpResponse;
    private Date mTimeStamp;

    public BackendException(String errorMessage) {
        super(errorMessage);
        mTimeStamp = Calendar.getInstance().getTime();
    }

    public BackendException(HttpResponse response) {
        // The response must be non-null here; its error description becomes the message.
        super(response.getErrorDescription());
        mHttpResponse = response;
        mTimeStamp = Calendar.getInstance().getTime();
    }

    public BackendException(HttpResponse response, String errorMessage) {
        // A non-null response wins even when a message is given; only a null response falls back
        // to errorMessage.
        super(  !Utils.isNull(response) ?
                    response.getErrorDescription() :
                    errorMessage   );
        mHttpResponse = response;
        mTimeStamp = Calendar.getInstance().getTime();
    }

    public HttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    public Date getTimeStamp() { return mTimeStamp; }

    public boolean isUserNoAccess() {
        if(Utils.isNull(mHttpResponse)) {
            return false;
        }
        // Yields false when no response is held, otherwise true only for error code 7.
        return  7 == mHttpResponse.getErrorCode();
    }
}
