/*
 * Records which purchase tokens have been delivered, in a private SharedPreferences file.
 * deliverProduct writes the token as the key with the product id as its value, and isDelivered
 * only checks whether that key exists.
 */
package valnovex.phototracker.huawei;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local record of the purchases already delivered, by purchase token.
 */
public class DeliveryUtils {
    private static final String PREFERENCES_NAME = "huawei_delivered_purchases";

    public static boolean isDelivered(Context context, String purchaseToken) {
        return getPreferences(context).contains(purchaseToken);
    }

    public static boolean deliverProduct(Context context, String productId, String purchaseToken) {
        if (purchaseToken == null) {
            return false;
        }
        // commit writes synchronously and its result is returned, so false means the record was
        // not stored.
        return getPreferences(context).edit().putString(purchaseToken, productId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
