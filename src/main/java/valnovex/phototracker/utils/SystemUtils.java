/*
 * Static diagnostic helpers: an estimate of free memory in megabytes, a probe of an object's
 * serialized size, and two routines that hand a prepared email intent to the system chooser. Both
 * send routines build the same message/rfc822 body, a blank gap followed by the EMailUtils and
 * EMailTrackUtils suffixes; sendErrorLog also attaches a dump of the device log written to a temp
 * file. On any exception they log it and show a short toast with its message instead of throwing.
 * Nothing is kept between calls.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

import valnovex.phototracker.EMailTrackUtils;
import valnovex.phototracker.GenericFileProvider;
import valnovex.phototracker.R;

public class SystemUtils
{
    private static final String TAG = "SystemUtils";

    /**
     * Units line up in kilobytes before the last step: maxMemory() is bytes, so dividing by 1024
     * gives KB, and getTotalPss() already reports KB. The final division turns the KB difference
     * into MB. Example: a 268435456-byte limit is 262144 KB; with 100000 KB PSS the result is
     * (262144 - 100000) / 1024 ≈ 158.3 MB. The result goes negative when the process PSS exceeds
     * the heap limit.
     */
    public static double getAvailableMemoryMB() {
        double maxMem = (double)(Runtime.getRuntime().maxMemory())/ (double)1024;
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        double usedMem = (double) memInfo.getTotalPss();
        return (maxMem-usedMem)/(double)1024;
    }

    /**
     * Measures the length of the Java serialization stream, stream header included, not the
     * in-memory footprint. A non-Serializable object makes writeObject throw; that is caught and 0
     * is returned, so 0 also means failure.
     */
    public static int getObjectSizeBytes(Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // Closing flushes the object stream's buffered bytes into baos; reading size() before
            // this would undercount.
            oos.close();
            return baos.size();
        } catch (Exception e) {
            Log.e(TAG, "getObjectSizeBytes: "+e.getMessage()+"\n"+ org.apache.sanselan.util.Debug.getStackTrace(e) );
            return 0;
        }
    }

    public static void sendAppInfo(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type steers the chooser toward email-capable apps.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_info_title));
            i.putExtra(Intent.EXTRA_TEXT, "" +
                        "\n\n" +
                        EMailUtils.getEMailSuffix(context) +
                        EMailTrackUtils.getEMailSuffix(context) +
                        "");
            context.startActivity(Intent.createChooser(i, context.getString(R.string.app_name)+" "+context.getString(R.string.app_info_title)));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error when trying to send App info: "+e.getMessage()+"\n"+ org.apache.sanselan.util.Debug.getStackTrace(e) );
            ToastUtils.showToastShort(e.getMessage(), context);
        }
    }

    /**
     * Dumps the log to a temp file and offers it as an email attachment. If no temp file can be
     * obtained it returns silently, without a toast.
     */
    public static void sendErrorLog(Context context) {
        try {
            // The -d flag makes logcat print the current buffer and exit, so the read loop below
            // reaches end of stream instead of blocking.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                    log.append("\n");
                }
            } finally {
                bufferedReader.close();
                process.destroy();
            }

            String logText = new String(log.toString());

            File logFile = FileUtils.getTempFile("logcat.txt", context);
            if (Utils.isNull(logFile)) {
                return;
            }

            // The writer uses the platform default charset; closing it also closes the file
            // stream.
            FileOutputStream logFileStream = new FileOutputStream(logFile);

            OutputStreamWriter myOutWriter =new OutputStreamWriter(logFileStream);

            myOutWriter.write(logText);
            myOutWriter.flush();
            myOutWriter.close();

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.log_email_title));
            i.putExtra(Intent.EXTRA_TEXT, "" +
                        "\n\n" +
                        EMailUtils.getEMailSuffix(context) +
                        EMailTrackUtils.getEMailSuffix(context) +
                        "");
            // The file is passed as a URI from GenericFileProvider rather than as a raw path.
            i.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUriForFile(context, logFile));
            context.startActivity(Intent.createChooser(i, context.getString(R.string.app_name)+ " " +context.getString(R.string.app_log_title)));
        } catch (Exception e) {
            Log.e(TAG, "Error when trying to send log: " + e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));
            ToastUtils.showToastShort(e.getMessage(), context);
        }
    }

}
