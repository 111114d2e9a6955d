/*
 * Builds and shows modal Android dialogs and reports the user's choice through small callback
 * interfaces. The dialogs cover free-text and numeric input, plain or linkified messages, a web
 * page viewer, a message with a checkbox option, a number picker and a spinner progress dialog.
 * The many public overloads resolve string resources and fill in defaults, then pass everything to
 * a few full-argument builders that do the work. Most builders first require a live, non-finishing
 * Activity as the context and return silently otherwise, so callers then get no callback. Input
 * and picker dialogs read their widget's value only when a button is pressed, and every dialog
 * gets its background from UIUtils.setDialogBackground after it is shown.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.lang.ref.WeakReference;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;

public class MessageUtils {

    /**
     * Zero is the value showMessageBoxWithOption(int…) treats as no resource: it turns that
     * cancel, neutral or option text into null, so the button is left out or the checkbox keeps
     * its layout text.
     */
    public  static final int EMPTY_RESOURCE_ID = 0;
    private static final String TAG = "MessageUtils";

    /**
     * Chooses the keyboard class and key filtering in the input dialog; PASSWORD and INTEGER get
     * extra handling beyond getInputTypeByEnum.
     */
    public enum InputTypes { TEXT, PASSWORD, DECIMAL, INTEGER }


    /**
     * Decimal-entry overloads pass no hint, length limit or auto-complete list, and leave the
     * prefilled text unselected.
     */
    public static void showInputDecimalDialog(int resTitle, String defValue, Context context, Integer iconResId, onDialogFinished callback)
    {
        showInputTextDialog(context.getString(resTitle), defValue, null,
                InputTypes.DECIMAL, null, iconResId, null, false, context, callback);
    }

    public static void showInputDecimalDialog(String title, String defValue, Context context, Integer iconResId, onDialogFinished callback)
    {
        showInputTextDialog(title, defValue, null,
                InputTypes.DECIMAL, null, iconResId, null, false, context, callback);
    }

    /**
     * The only integer overload, and the only overload that exposes selectAll; a maxLen that is
     * null or not positive means no length limit.
     */
    public static void showInputIntegerDialog(int resTitle, String defValue, Integer maxLen, boolean selectAll, Context context,
            Integer iconResId, onDialogFinished callback)
    {
        showInputTextDialog(context.getString(resTitle), defValue, null,
                InputTypes.INTEGER, maxLen, iconResId, null, selectAll, context, callback);
    }

    /**
     * Password entry always starts empty and shows no icon.
     */
    public static void showInputPasswordTextDialog(int resTitle, Context context, onDialogFinished callback)
    {
        showInputTextDialog
                (context.getResources().getString(resTitle), StringUtils.EMPTY_STRING, null, InputTypes.PASSWORD,
                    null,null, null, false, context, callback);
    }

    /**
     * The text overloads below differ only in whether the title is a resource or a string and in
     * which of maxLen, hint and icon they forward; everything else becomes null, TEXT type and no
     * select-all.
     */
    public static void showInputTextDialog(int resTitle, String defValue, Context context, onDialogFinished callback)
    {
        showInputTextDialog
                (context.getResources().getString(resTitle), defValue, null, InputTypes.TEXT,
                    null, null, null, false, context, callback);
    }

    public static void showInputTextDialog(int resTitle, String defValue, Integer maxLen, Context context, Integer iconResId, onDialogFinished callback)
    {
        showInputTextDialog
                (context.getResources().getString(resTitle), defValue, null, InputTypes.TEXT,
                    maxLen, iconResId, null, false, context, callback);
    }

    public static void showInputTextDialog(int resTitle, String defValue, Integer maxLen, Context context, onDialogFinished callback)
    {
        showInputTextDialog
                (context.getResources().getString(resTitle), defValue, null, InputTypes.TEXT,
                    maxLen, null, null, false, context, callback);
    }

    public static void showInputTextDialog(int resTitle, String defValue, String hint, Integer maxLen, Context context,
            Integer iconResId, onDialogFinished callback)
    {
        showInputTextDialog
                (context.getResources().getString(resTitle), defValue, hint, InputTypes.TEXT,
                    maxLen, iconResId, null, false, context, callback);
    }

    public static void showInputTextDialog(int resTitle, String defValue, InputTypes type, Context context, onDialogFinished callback)
    {
        showInputTextDialog
                (context.getResources().getString(resTitle), defValue, null, type,
                    null, null, null, false, context, callback);
    }


    public static void showInputTextDialog(String title, String defValue, Context context, onDialogFinished callback)
    {
        showInputTextDialog(title, defValue, null, InputTypes.TEXT,
                null, null, null, false, context, callback);
    }

    public static void showInputTextDialog(String title, String defValue, Integer maxLen, Context context, onDialogFinished callback)
    {
        showInputTextDialog(title, defValue, null, InputTypes.TEXT,
                maxLen, null, null, false, context, callback);
    }


    /**
     * The only public path that supplies auto-complete suggestions, which also switches on the
     * drop-down height handling in the full builder.
     */
    public static void showInputTextDialog(String title, String defValue, String hint,Integer iconResId, String[] autoCompleteHints,
            Context context, onDialogFinished callback)
    {
        showInputTextDialog(title, defValue, hint, InputTypes.TEXT, null,
                iconResId, autoCompleteHints, false, context, callback);
    }



    /**
     * Maps the enum to raw InputType flags. DECIMAL and INTEGER share the number-with-decimal
     * class, and INTEGER is narrowed to digits later by a key listener. A null type makes the
     * switch throw, which the builder's catch logs, so no dialog appears.
     */
    private static int getInputTypeByEnum(InputTypes type) {
        switch (type)
        {
            case DECIMAL:
            case INTEGER:
                return    (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            case PASSWORD:
                return    (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            case TEXT:
            default:
                return    (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
    }



    /**
     * True only for a non-null Activity that is not finishing. Any other Context, including a
     * wrapper around an Activity, fails the instanceof check, so callers passing an application
     * context see no dialog.
     */
    private static boolean isValidContextActivity(Context context) {
        if (Utils.isNull(context))
            return false;

        if (context instanceof Activity)
            return !(((Activity) context).isFinishing());

        return false;
    }

    /**
     * Full input-dialog builder: inflates the input layout, configures the AutoCompleteTextView
     * from the arguments, wires OK, Cancel and back press to the callback, and shows the dialog.
     * Any exception is logged and swallowed; in that case no dialog is shown and the callback is
     * never called.
     */
    private static void showInputTextDialog(String title, String defValue, String hint, InputTypes type,
            Integer maxLength, Integer iconResId, String[] autoCompleteItems, boolean selectAll, Context context, onDialogFinished callback)
    {
        try
        {
            if (!isValidContextActivity(context))
                return;

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(title);
            final View containerView = LayoutInflater.from(context).
                    inflate(R.layout.input_text_dialog, null);
            final AutoCompleteTextView input = containerView.findViewById(R.id.input_text);

            // setRawInputType changes only the content type without touching other state, so
            // password masking has to be applied explicitly in the next step.
            input.setRawInputType(getInputTypeByEnum(type));
            if (InputTypes.PASSWORD.equals(type)) {
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            if (InputTypes.INTEGER.equals(type)) {
                // Replaces the key listener so only the ten digits are accepted; minus signs and
                // decimal points typed on the number keyboard are dropped.
                input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            }

            if (selectAll) {
                // Posted so that it runs after this method has put the default text in with
                // setText below; calling selectAll right now would select the still-empty field.
                input.post(input::selectAll);
            }

            input.setText(defValue);
            if (!StringUtils.isNullOrBlank(hint)) {
                input.setHint(hint);
            }

            // A maxLength of 4, for example, lets at most four characters be typed, and longer
            // pasted text is cut to four.
            if (!Utils.isNull(maxLength) && (maxLength > 0))
            {
                input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            }

            // Suggestions use the dedicated drop-down row layout and are matched by ArrayAdapter's
            // default prefix filter as the user types.
            if (!Utils.isNull(autoCompleteItems)) {
                ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(context, R.layout.autocomplete_dropdown_item, autoCompleteItems);
                input.setAdapter(autoCompleteAdapter);
            }

            /// --------------------------------------------------------------------
            // show the soft keyboard whenever the input's focus changes
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Posted so the keyboard request runs after the focus change completes. It
                    // runs on focus loss as well, and SHOW_IMPLICIT leaves the final choice to the
                    // input method.
                    input.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (!Utils.isNull(imm))
                                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });

                }
            });

            // From API 30 focus goes through UIUtils' delayed helper and the caret is put after
            // the default text; older versions take focus at once. When selectAll is set, the
            // selectAll posted above runs later and replaces this caret position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				UIUtils.requestFocusDelayed(input);
                input.setSelection(input.getText().length());
			}
			else 
			    input.requestFocus();

            //----------------------------------------------------------------------

            alert.setView(containerView);

            // A null icon leaves the builder's default of no icon.
            if (!Utils.isNull(iconResId))
                alert.setIcon(iconResId);

            // The text is read at click time, so the callback gets whatever is in the field,
            // possibly an empty string; AlertDialog dismisses itself after the click.
            alert.setPositiveButton
                    (R.string.dialog_button_ok, (dialog, whichButton) -> {
                        if (Utils.isNull(callback))
                            return;

                        callback.onOKPressed(input.getText().toString());
                    });

            alert.setNegativeButton(R.string.dialog_button_cancel,
                    (dialog, whichButton) -> {
                // dismiss() does not run the OnCancelListener set below, so tapping this button
                // reaches onCancelPressed only here.
                dialog.dismiss();
                if (Utils.isNull(callback))
                    return;

                callback.onCancelPressed();
            });

            // Back press or a touch outside cancels the dialog and lands here, so those paths also
            // report onCancelPressed exactly once.
            alert.setOnCancelListener((dialog) -> {
                if (Utils.isNull(callback))
                    return;

                callback.onCancelPressed();
            });

            final AlertDialog dialog = alert.create();
            UIUtils.showDialog(dialog);

            // Drop-down sizing is needed only when there are suggestions. On API 31 and later the
            // height is recomputed whenever the layout or the adapter's filtered data changes; on
            // older versions the window is set to resize for the keyboard instead.
            if (!Utils.isNull(autoCompleteItems))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    final ViewTreeObserver observer = containerView.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { // keeps the drop-down height in sync with the dialog layout
                        @Override
                        public void onGlobalLayout()
                        {
                            updateDropDownHeight(input, containerView);
                        }
                    });

                    input.getAdapter().registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged()
                        {
                            super.onChanged();

                            updateDropDownHeight(input, containerView);
                        }
                    });
                } else
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            // Applied after the dialog is shown, the same order that every builder here uses.
            UIUtils.setDialogBackground(dialog, R.color.dialog_background);
        } catch (Exception e){
            Log.e(TAG, "showInputTextDialog: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * String-title overload for a chosen type, such as PASSWORD, DECIMAL or INTEGER, with no
     * length limit.
     */
    public static void showInputTextDialog(String title, String defValue, InputTypes type, Context context, Integer iconResId, onDialogFinished callback)
    {
        showInputTextDialog(title, defValue, null,
                type, null, iconResId, null, false, context, callback);
    }

    /**
     * Two-button overloads resolve each string resource and forward to the full two-button
     * builder; those without button-text arguments use the ok and dialog_button_cancel resources.
     */
    public static void showMessageBox(int resTitle, int resMessage, int resOKText, int resCancelText, Context context,
            onDialogFinished callback)
    {
        showMessageBox(context.getResources().getString(resTitle),
            context.getResources().getString(resMessage),
            context.getResources().getString(resOKText),
            context.getResources().getString(resCancelText), null, context, callback);
    }

    public static void showMessageBox(int resTitle, int resMessage, int resOKText, int resCancelText,
            Integer iconResId, Context context, onDialogFinished callback)
    {
        showMessageBox(context.getResources().getString(resTitle),
            context.getResources().getString(resMessage),
            context.getResources().getString(resOKText),
            context.getResources().getString(resCancelText),
            iconResId,
            context, callback);
    }

    /**
     * Single-button overloads forward to the informational box, which linkifies the message by
     * default.
     */
    public static void showMessageBox(int resTitle, int resMessage, Context context)
    {
        showMessageBox(context.getResources().getString(resTitle), context.getResources().getString(resMessage),
                null, context);
    }


    public static void showMessageBox(int resTitle, int resMessage, Context context, onDialogFinished callback)
    {
        showMessageBox(context.getResources().getString(resTitle), context.getResources().getString(resMessage),
                context.getResources().getString(R.string.ok), context.getResources().getString(R.string.dialog_button_cancel),
                null, context, callback);
    }


    public static void showMessageBox(int resTitle, int resMessage, Integer iconResId, Context context)
    {
        showMessageBox(context.getResources().getString(resTitle), context.getResources().getString(resMessage),
                iconResId, context);
    }

    public static void showMessageBox(int resTitle, int resMessage, Integer iconResId, Context context, onDialogFinished callback)
    {
        showMessageBox(context.getResources().getString(resTitle), context.getResources().getString(resMessage),
                context.getResources().getString(R.string.ok), context.getResources().getString(R.string.dialog_button_cancel), iconResId,
                context, callback);
    }

    public static void showMessageBox(int resTitle, String message, int resOKText, int resCancelText,
            Integer iconResId, Context context, onDialogFinished callback)
    {
        showMessageBox(context.getResources().getString(resTitle),
                message,
                context.getResources().getString(resOKText),
                context.getResources().getString(resCancelText),
                iconResId,
                context, callback);
    }

    public static void showMessageBox(String title, String message, int resOKText, int resCancelText,
            Context context, onDialogFinished callback)
    {
        showMessageBox(title, message,
                context.getResources().getString(resOKText),
                context.getResources().getString(resCancelText),
                null, context, callback);
    }

    public static void showMessageBox(String title, String message, Context context)
    {
        showMessageBox(title, message, null, context);
    }

    /**
     * Checks the Activity here, then casts so that the Context overload is chosen; without the
     * cast this method would call itself. The Context path repeats the finishing check.
     */
    public static void showMessageBox(String title, String message, Integer iconResId, Activity parentActivity)
    {
        if (Utils.isNull(parentActivity) || parentActivity.isFinishing())
            return;

        showMessageBox(title, message, iconResId, (Context)parentActivity);
    }

    public static void showMessageBox(String title, String message, Integer iconResId, Context context)
    {
        showMessageBox(title, message, iconResId, true, context);
    }

    /**
     * Informational box with a single neutral OK button. When linkifyNeeded is true, web URLs,
     * phone numbers, emails and map addresses become clickable spans; after showing, the message
     * view is made selectable and given LinkMovementMethod so taps on those spans are handled.
     * Errors are logged and swallowed.
     */
    public static void showMessageBox(String title, String message, Integer iconResId, boolean linkifyNeeded, Context context)
    {
        try
        {
            if (!isValidContextActivity(context))
                return;

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            if (linkifyNeeded)
            {
                final SpannableString s =
                        new SpannableString(message);
                Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                alertDialog.setMessage(s);
            }
            else
                alertDialog.setMessage(message);

            if (!Utils.isNull(iconResId))
                alertDialog.setIcon(iconResId);

            // The empty listener still makes the button appear, and AlertDialog dismisses itself
            // on any button click.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            UIUtils.showDialog(alertDialog);
            UIUtils.setDialogBackground(alertDialog, R.color.dialog_background);

            // The message view exists only once the dialog has been shown, which is why this
            // lookup comes after UIUtils.showDialog.
            TextView dialog_message = (TextView)alertDialog.findViewById(android.R.id.message);
            UIUtils.setTextIsSelectable(dialog_message, true);

            if (linkifyNeeded)
            {
                UIUtils.setMovementMethod(dialog_message, LinkMovementMethod.getInstance());
            }
        } catch (Exception e){
            Log.e(TAG, "showMessageBox: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }


    /**
     * Two-button box: the cancel text goes on the neutral slot and the OK text on the positive
     * slot, and OK reports an empty string. No cancel listener is set, so back press or a touch
     * outside closes it without a callback. This builder has no try/catch, so exceptions reach the
     * caller.
     */
    public static void showMessageBox(String title, String message, String
            btnOKText, String btnCancelText, Integer iconResId, Context context, onDialogFinished callback)
    {
        if (!isValidContextActivity(context))
            return;

        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(title);
        alert.setMessage(message);
        if (!Utils.isNull(iconResId))
            alert.setIcon(iconResId);

        alert.setButton(DialogInterface.BUTTON_NEUTRAL, btnCancelText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (Utils.isNull(callback))
                    return;

                callback.onCancelPressed();
            }
        });

        alert.setButton(DialogInterface.BUTTON_POSITIVE, btnOKText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (Utils.isNull (callback))
                    return;

                callback.onOKPressed(StringUtils.EMPTY_STRING);
            }
        });

        UIUtils.showDialog(alert);
        UIUtils.setDialogBackground(alert, R.color.dialog_background);
    }

    /**
     * Resolves the title, URL and button text resources; the URL string is passed to the WebView
     * exactly as stored.
     */
    public static void showMessageBoxWeb(int resTitle, int resHtmlUrl, int resOKText, int resCancelText,
            Context context, onDialogFinished callback)
    {
        showMessageBoxWeb
                (context.getResources().getString(resTitle),
                context.getResources().getString(resHtmlUrl),
                context.getResources().getString(resOKText),
                context.getResources().getString(resCancelText),
                null,
                null,
                context, callback);
    }

    public static void showMessageBoxWeb(int resTitle, int resHtmlUrl, int resOKText, int resCancelText,
            Integer initialScale, Integer backgroundActionColor, Context context, onDialogFinished callback)
    {
        showMessageBoxWeb
                (context.getResources().getString(resTitle),
                        context.getResources().getString(resHtmlUrl),
                        context.getResources().getString(resOKText),
                        context.getResources().getString(resCancelText),
                        initialScale,
                        backgroundActionColor,
                        context, callback);
    }

    /**
     * Shows a page in a WebView inside a framework AlertDialog rather than the AppCompat one used
     * elsewhere in this class. The layout's loading frame stays visible until onPageFinished hides
     * it. The buttons behave as in the two-button message box, and a null backgroundActionColor
     * falls back to the default dialog background color.
     */
    public static void showMessageBoxWeb(String title, String htmlURL, String btnOKText, String btnCancelText,
            Integer initialScale, Integer backgroundActionColor,  Context context, onDialogFinished callback)
    {
        if (!isValidContextActivity(context))
            return;

        android.app.AlertDialog alert = new android.app.AlertDialog.Builder(context).create();
        alert.setTitle(title);
        LayoutInflater inflater = LayoutInflater.from(context);

        if (Utils.isNull(inflater))
            return;

        final View containerView = inflater.inflate(R.layout.dialog_webview, null);
        WebView webView = (WebView)containerView.findViewById(R.id.web_view_frame);
        final ViewGroup loadingFrame = (ViewGroup)containerView.findViewById(R.id.loading_frame);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                loadingFrame.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {
                showMessageBox(R.string.ssl_error_title, R.string.ssl_error_description, R.string.ssl_ok, R.string.ssl_cancel,
                        context, new onDialogFinished() {
                            @Override
                            public void onCancelPressed() {
                                handler.cancel();
                            }

                            @Override
                            public void onOKPressed(final String input) {
                                handler.proceed();
                            }
                        });
            }
        });

		webView.loadUrl(htmlURL);
		// Null keeps the WebView's default scaling; otherwise the value is a percentage, so 100
		// means unscaled.
		if (!Utils.isNull(initialScale))
            webView.setInitialScale(initialScale);

        // Forces dark rendering of the page only when the WebView supports it and the app's dark
        // theme is on.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && ThemeHelper.isDarkThemeOn(context)) {
            WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }

        alert.setView(containerView);

        alert.setButton(DialogInterface.BUTTON_NEUTRAL, btnCancelText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (Utils.isNull(callback))
                    return;

                callback.onCancelPressed();
             }
        });

        alert.setButton(DialogInterface.BUTTON_POSITIVE, btnOKText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (Utils.isNull(callback))
                    return;

                callback.onOKPressed(StringUtils.EMPTY_STRING);
             }
        });

        UIUtils.showDialog(alert);
        UIUtils.setDialogBackground(alert, Utils.isNull(backgroundActionColor) ? R.color.dialog_background : backgroundActionColor);
    }

    public static void showMessageBoxWithOption(int resTitle, int resMessage, int resOKText,
            int resCancelText, int resNeutralText, int resOptionText, Integer iconResId, Context context, onDialogFinishedWithOption callback)
    {
        // Checked before any resource is resolved; the string overload checks again. The title,
        // message and OK resources are resolved unconditionally, so they must be real resources.
        if (!isValidContextActivity(context))
            return;

        showMessageBoxWithOption(
                context.getResources().getString(resTitle),
                context.getResources().getString(resMessage),
                context.getResources().getString(resOKText),
                (0 == resCancelText) ? null : context.getResources().getString(resCancelText),
                (0 == resNeutralText) ? null : context.getResources().getString(resNeutralText),
                (0 == resOptionText) ? null : context.getResources().getString(resOptionText),
                iconResId,
                context, callback
        );
    }

    /**
     * Message dialog with a checkbox under the text, where each button reports the checkbox state
     * at click time. The positive button is always added; the negative and neutral buttons appear
     * only when their text is non-blank. With no cancel listener, back press gives no callback.
     */
    public static void showMessageBoxWithOption(String title, String message, String btnPositiveText,
            String btnNegativeText, String btnNeutralText, String optionText, Integer iconResId, Context context,
            onDialogFinishedWithOption callback)
    {
        if (!isValidContextActivity(context))
            return;

        LayoutInflater inflater = LayoutInflater.from(context);
        if (Utils.isNull(inflater))
            return;

        View containerView = inflater.inflate(R.layout.dialog_with_dont_ask, null);
        ((TextView) containerView.findViewById(R.id.message_text_view)).setText(message);
        final CheckBox userCheck = containerView.findViewById(R.id.option_check_box);
        // Null keeps the checkbox text from the layout.
        if (!Utils.isNull(optionText))
            userCheck.setText(optionText);

        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(title);
        alert.setView(containerView);

        if (!Utils.isNull(iconResId))
            alert.setIcon(iconResId);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, btnPositiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                if (Utils.isNull(callback))
                    return;

                callback.onPositivePressed(userCheck.isChecked());
            }
        });

        if (!StringUtils.isNullOrBlank(btnNegativeText))
        {
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, btnNegativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (Utils.isNull(callback))
                        return;

                    callback.onNegativePressed(userCheck.isChecked());
                }
            });
        }
        if (!StringUtils.isNullOrBlank(btnNeutralText))
        {
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, btnNeutralText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (Utils.isNull(callback))
                        return;

                    callback.onNeutralPressed(userCheck.isChecked());
                }
            });
        }

		UIUtils.showDialog(alert);
        UIUtils.setDialogBackground(alert, R.color.dialog_background);
    }

	/**
	 * Resolves the title and message resources and forwards every other argument unchanged.
	 */
	public static void showPickerTextDialog(int resTitle, int resMessage, Integer minValue, Integer maxValue,
            Integer defValue, String[] displayingValues, Integer iconResId, boolean wrapSelectorWheel, Context context,
            onDialogPickerFinished callback )
    {
        showPickerTextDialog(
            context.getResources().getString(resTitle),
            context.getResources().getString(resMessage),
            minValue, maxValue,
            defValue, displayingValues,
            iconResId, wrapSelectorWheel,
            context, callback
        );
    }

    /**
     * Number-picker dialog. minValue, maxValue and defValue are unboxed, so none of them may be
     * null, and NumberPicker throws if a bound is negative or if displayingValues has fewer than
     * max − min + 1 entries. Unlike the other builders, it does not check for a live Activity and
     * calls show directly.
     */
    public static void showPickerTextDialog(String title, String message, Integer minValue, Integer maxValue,
            Integer defValue, String[] displayingValues, Integer iconResId, boolean wrapSelectorWheel, Context context,
            onDialogPickerFinished callback)
    {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        View containerView = LayoutInflater.from(context)
			.inflate(R.layout.number_picker_dialog, null);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setView(containerView);

        if (!Utils.isNull(iconResId))
            alert.setIcon(iconResId);

        final NumberPicker numberPicker = containerView.findViewById(R.id.dialog_number_picker);
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        // setValue moves a default outside [min, max] back into that range.
        numberPicker.setValue(defValue);
        if (!Utils.isNull(displayingValues))
            numberPicker.setDisplayedValues(displayingValues);

        numberPicker.setWrapSelectorWheel(wrapSelectorWheel);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so no
        // keyboard opens and the value changes only by scrolling or tapping.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setVerticalScrollBarEnabled(false);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
            }
        });

        alert.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (Utils.isNull(callback))
                        return;

                    // Reports the raw picker value rather than a label. With displayingValues, the
                    // label shown is displayingValues[value − minValue]; for example, min 1 and
                    // value 3 shows index 2.
                    callback.onOKPressed(numberPicker.getValue());
                }
            });

        // Back press closes the dialog without a callback, since no cancel listener is set.
        alert.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (Utils.isNull(callback))
                        return;

                    callback.onCancelPressed();
                }
            });

        AlertDialog dialog = alert.create();
        dialog.show();
        UIUtils.setDialogBackground(dialog, R.color.dialog_background);
    }


    @Deprecated
    public static Handler showProgressDialog(int resTitle, int resMessage, Context context)
    {
        return showProgressDialog(
                context.getResources().getString(resTitle),
                context.getResources().getString(resMessage),
                context);
    }

    @Deprecated
    public static Handler showProgressDialog(String title, String message, Context context)
    {
        ProgressDialog m_Dialog = new ProgressDialog(context);
        m_Dialog.setTitle(title);
        m_Dialog.setMessage(message);
        m_Dialog.setCancelable(false);
        m_Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        UIUtils.showDialog(m_Dialog);
        UIUtils.setDialogBackground(m_Dialog, R.color.dialog_background);

        // holds the dialog through a WeakReference so the handler doesn't keep it alive
        final class ProgressHandler extends Handler {
            private final WeakReference<ProgressDialog> weakProgressDialog;
            ProgressHandler(ProgressDialog progressBarDialog) {
                this.weakProgressDialog = new WeakReference<>(progressBarDialog);
            }
            /**
             * Every message dismisses the dialog, whatever its what field. Later messages find the
             * dialog already dismissed or collected, and dismissing again has no effect.
             */
            @Override
            public void handleMessage(Message msg)
            {
                ProgressDialog dlg = this.weakProgressDialog.get();
                if (!Utils.isNull(dlg))
                {
                    dlg.dismiss();
                }
                super.handleMessage(msg);
            }
        }
        // Handler's no-argument constructor binds to the calling thread's Looper, so this must run
        // on a thread that has one, normally the UI thread; otherwise the constructor throws.
        return new ProgressHandler(m_Dialog);
    }

    /**
     * Sizes the suggestion list. With more than five matches, the height is the root view's Y
     * position plus half the space the root leaves around the dialog content, minus 12 dp; for
     * example, Y 0, a root of 2000 px, content of 800 px and 12 dp = 36 px give 0 + 600 − 36 = 564
     * px. With five or fewer matches the list wraps its content. Errors are logged and ignored.
     */
    private static void updateDropDownHeight(AutoCompleteTextView input, View containerView)
    {
        try
        {
            if (Utils.isNullVarArgs(input, containerView))
                return;

            final int parentPosY = UIUtils.getViewYPos(containerView.getRootView());

            final int parentHeight = containerView.getRootView().getHeight();
            final int localHeight = containerView.getHeight();

            // ArrayAdapter's count reflects the current filtered matches, not the full suggestion
            // array.
            final int countItems = input.getAdapter().getCount();

            if (countItems > 5)
                input.setDropDownHeight((parentPosY + (parentHeight - localHeight)/2 - DisplayMetricsUtils.convertDpToPixel(12)));
            else
                input.setDropDownHeight((ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            Log.e(TAG, "updateDropDownHeight: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Callback for the input and two-button dialogs; onOKPressed gets the typed text from input
     * dialogs and an empty string from the message and web boxes.
     */
    public interface onDialogFinished {
        void onCancelPressed();
        void onOKPressed(String txt);
    }

    /**
     * Callback for the number picker; the value is the picker's numeric value, not a displayed
     * label.
     */
    public interface onDialogPickerFinished {
        void onCancelPressed();
        void onOKPressed(Integer value);
    }

    /**
     * Callback for the checkbox dialog; each method receives the checkbox state at the moment its
     * button was pressed.
     */
    public interface onDialogFinishedWithOption {
        void onPositivePressed(boolean isChecked);
        void onNegativePressed(boolean isChecked);
        void onNeutralPressed(boolean isChecked);
    }
}
