/*
 * Builds an email body of two blank lines followed by the general and the track suffixes and
 * passes it to EMailHelper, optionally with a topic.
 */
package valnovex.phototracker;

import android.content.Context;

import valnovex.phototracker.utils.EMailHelper;
import valnovex.phototracker.utils.EMailUtils;

public class EMailTrackHelper {

public static void sendEMail(Context context) {
    String text =  "\n\n" +
        EMailUtils.getEMailSuffix(context) + EMailTrackUtils.getEMailSuffix( context );
    EMailHelper.sendEMail(text, context);
}

public static void sendEMail(String topic, Context context) {
    String text =  "\n\n" +
                    EMailUtils.getEMailSuffix(context) + EMailTrackUtils.getEMailSuffix( context );
    EMailHelper.sendEMail(topic, text, context);
}

}
