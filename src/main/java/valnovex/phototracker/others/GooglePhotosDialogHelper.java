/*
 * Asks the user to confirm before setting up a Google Photos link again when one already exists.
 * showConfirmDialogForCurrentUser looks up the signed-in user and passes it to showConfirmDialog.
 * When that user has no stored refresh token, showConfirmDialog runs the callback at once.
 * Otherwise it shows a cancelable dialog, and only its OK button runs the callback. Cancel, back
 * or an outside tap closes the dialog without ever calling onCompleted, so callers must not wait
 * on it.
 */
package valnovex.phototracker.others;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotosDialogHelper {

    public static interface OnFinished {
        void onCompleted();
    }

    public static void showConfirmDialog(final User user, final Context context, final OnFinished callback) {
        // A null or blank token means nothing is configured yet, so the callback runs
        // synchronously, before this method returns.
        if (StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(user))) {
            callback.onCompleted();
            return;
        }

        final TextView textView = new TextView(context);
        SpannableString s = new SpannableString(context.getText(R.string.google_photos_already_configured_message));
        // Linkify turns web addresses in the message into clickable spans. The LinkMovementMethod
        // set below is what makes taps on those spans open the link.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        textView.setText(s);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The FrameLayout wrapper is the parent that reads these FrameLayout.LayoutParams, so the
        // left, right and top margins take effect. No bottom margin is set.
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.topMargin = margin;
        textView.setLayoutParams(params);
        container.addView(textView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(true);
        builder.setIcon(R.mipmap.ic_google_photos);
        builder.setTitle(R.string.google_photos_already_configured_title);
        builder.setView(container);

        builder.setPositiveButton(R.string.google_photos_configure_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onCompleted();
            }
        });
        // The listener is empty, so Cancel only closes the dialog and the callback is not called.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns without calling the callback when the context is null or no current user is found.
     */
    public static void showConfirmDialogForCurrentUser(final Context context, final OnFinished callback) {
        if (Utils.isNull(context))
            return;
        User user = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(user))
            return;
        GooglePhotosDialogHelper.showConfirmDialog(user, context, callback);
    }
}
