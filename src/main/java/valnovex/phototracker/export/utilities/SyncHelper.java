package valnovex.phototracker.export.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers shared by the OAuth sign-in screens.
 */
public class SyncHelper {

    /**
     * UTF-8 form encoding of a query value; null gives an empty string.
     */
    public static String URLEncode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
