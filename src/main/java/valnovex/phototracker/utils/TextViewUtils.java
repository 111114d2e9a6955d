/*
 * Helpers for TextViews whose text is a Spannable: short attention animations, and queries and
 * toggles of bold, italic, underline, strikethrough and relative size over the current selection.
 * They also cover auto-link masks and conversion between spans and a list of TextStyle objects.
 * Selection-based methods work on the half-open range [selectionStart, selectionEnd), do nothing
 * for an empty selection, and cast getText() to Spannable, so the view must hold spannable text.
 * getCharacterStyles picks the span class for a FormatTypes value and
 * createCharacterStyleClassInstance builds a span of it, shared by the query, toggle and restore
 * paths. getTextStylesListBySpannable and applyTextStylesList2Spannable form a pair, so styling
 * can be saved as a list and put back later.
 */
package valnovex.phototracker.utils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.model.TextStyle;

public class TextViewUtils
{
    private static final String TAG = "TextViewUtils";

    public static void setText(final TextView textView, final String text) {
        if (Utils.isNull(textView)) {
            return;
        }
        textView.setText(text);
    }

    /**
     * Alpha runs 0 to 1 over 600 ms; with REVERSE and a repeat count of 5 there are six passes,
     * 3.6 s in all, fading in and out in turn. The animation does not fill after, so the view
     * returns to its normal alpha.
     */
    public static void blink(final TextView textView) {
        if (Utils.isNull(textView)) {
            return;
        }

        final Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(600); //You can manage the blinking time with this parameter
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(5);
        textView.startAnimation(anim);
    }

    /**
     * Animates the "backgroundColor" property, which ObjectAnimator reaches through the view's
     * setBackgroundColor, from transparent to red and back over 400 ms, interpolating in ARGB. The
     * background ends transparent, replacing any colour it had before.
     */
    public static void blinkRedColor(final View view, Context context) {
        if (Utils.isNull(view) || Utils.isNull(context)) {
            return;
        }

        ObjectAnimator colorAnim = ObjectAnimator.ofArgb(view, "backgroundColor", Color.TRANSPARENT, ContextCompat.getColor(context, R.color.md_red_A100), Color.TRANSPARENT);
        if (!Utils.isNull(colorAnim)) {
            colorAnim.setDuration(400);
            colorAnim.start();
        }
    }

    /**
     * Returns the factor of the first RelativeSizeSpan overlapping the selection, and 1f when
     * there is none or the selection is empty.
     */
    public static float getFontRelativeSize(TextView textView) {
        CharacterStyle style = getFontCharacterStyle(textView, TextStyle.FormatTypes.RELATIVE_SIZE);
        if (style instanceof RelativeSizeSpan) {
            return ((RelativeSizeSpan)style).getSizeChange();
        }
        return 1f;
    }

    public static boolean isFontItalic(TextView textView) {
        return isFontStyle(textView, Typeface.ITALIC);
    }

    public static boolean isFontBold(TextView textView) {
        return isFontStyle(textView, Typeface.BOLD);
    }

    public static boolean isFontRelativeSize(TextView textView) {
        return isFontCharacterStyle(textView, TextStyle.FormatTypes.RELATIVE_SIZE);
    }

    public static boolean isFontUnderline(TextView textView) {
        return isFontCharacterStyle(textView, TextStyle.FormatTypes.UNDERLINE);
    }

    public static boolean isFontStrikeThrow(TextView textView) {
        return isFontCharacterStyle(textView, TextStyle.FormatTypes.STRIKE_THROUGH);
    }

    private static boolean isFontCharacterStyle(TextView textView, TextStyle.FormatTypes type) {
        return !Utils.isNull(getFontCharacterStyle(textView, type));
    }

    /**
     * True when any StyleSpan overlapping the selection has exactly the given style value. A
     * partly styled selection therefore counts as styled, while a span carrying a combined style
     * value matches neither BOLD nor ITALIC.
     */
    private static boolean isFontStyle(TextView textView, int type) {
        if (Utils.isNull(textView)) {
            return false;
        }
        int selectionStart = textView.getSelectionStart();
        int selectionEnd = textView.getSelectionEnd();
        if (selectionStart >= selectionEnd) {
            return false;
        }
        Spannable spannable = (Spannable) textView.getText();
        StyleSpan[] boldSpans = spannable.getSpans(selectionStart, selectionEnd, StyleSpan.class);
        for (StyleSpan span : boldSpans) {
            if (span.getStyle() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first span of the given kind overlapping the selection, or null when the view is
     * null, the selection is empty, the type has no span class, or no span is found.
     */
    private static CharacterStyle getFontCharacterStyle(TextView textView, TextStyle.FormatTypes type) {
        if (Utils.isNull(textView)) {
            return null;
        }
        int selectionStart = textView.getSelectionStart();
        int selectionEnd = textView.getSelectionEnd();
        if (selectionStart >= selectionEnd) {
            return null;
        }
        Spannable spannable = (Spannable) textView.getText();
        CharacterStyle[] styles = getCharacterStyles(spannable, selectionStart, selectionEnd, type);
        if (Utils.isNull(styles)) {
            return null;
        }
        if (styles.length > 0) {
            return styles[0];
        }
        return null;
    }

    public static void onChangeFontUnderline(TextView textView) {
        onChangeFontCharacterStyle(textView, TextStyle.FormatTypes.UNDERLINE);
    }

    public static void onChangeFontStrikeThrow(TextView textView) {
        onChangeFontCharacterStyle(textView, TextStyle.FormatTypes.STRIKE_THROUGH);
    }

    public static void onChangeFontBold(TextView textView) {
        onChangeFontStyle(textView, Typeface.BOLD);
    }

    public static void onChangeFontItalic(TextView textView) {
        onChangeFontStyle(textView, Typeface.ITALIC);
    }

    public static void onChangeFontRelativeSize(TextView textView, float size, boolean force) {
        onChangeFontCharacterStyle(textView, TextStyle.FormatTypes.RELATIVE_SIZE, size, force);
    }

    /**
     * Plain toggle: size 1f matters only for RELATIVE_SIZE, and force is off, so existing spans
     * are removed rather than replaced.
     */
    private static void onChangeFontCharacterStyle(TextView textView, TextStyle.FormatTypes type) {
        onChangeFontCharacterStyle(textView, type, 1f, false);
    }

    /**
     * Toggles a character span over the selection. Each overlapping span of the type is removed,
     * and its parts outside the selection are put back as new spans. Example: a span over 2..10
     * with selection 4..6 becomes 2..4 and 6..10, leaving 4..6 unstyled. With a span over 0..5 and
     * selection 3..8, only 0..3 is kept, so any overlap switches the whole selection off. When
     * nothing overlapped, or force is set, a new span covers the selection; force lets a relative
     * size be replaced by a new size instead of toggled off.
     */
    private static void onChangeFontCharacterStyle(TextView textView, TextStyle.FormatTypes type, float size, boolean force) {
        if (Utils.isNull(textView)) {
            return;
        }
        int selectionStart = textView.getSelectionStart();
        int selectionEnd = textView.getSelectionEnd();
        if (selectionStart >= selectionEnd) {
            return;
        }
        Spannable spannable = (Spannable) textView.getText();
        CharacterStyle[] iStyles = getCharacterStyles(spannable, selectionStart, selectionEnd, type);
        if (Utils.isNull(iStyles)) {
            return;
        }
        boolean done = false;
        for (CharacterStyle style : iStyles) {
            int s = spannable.getSpanStart(style);
            int e = spannable.getSpanEnd(style);
            spannable.removeSpan(style);
            // A span matching the selection exactly is dropped with no leftovers to re-create.
            if (!((selectionStart == s) && (selectionEnd == e))) {
                if ((selectionStart > s) && (selectionStart >= 0))
                    spannable.setSpan(createCharacterStyleClassInstance(type, size), s, selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if ((selectionEnd < e) && (selectionEnd < spannable.length()))
                    spannable.setSpan(createCharacterStyleClassInstance(type, size), selectionEnd, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            done = true;
        }
        if (!done || force)
            spannable.setSpan(createCharacterStyleClassInstance(type, size), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Re-sets the original selection on the text after the span edits, so the same range stays
        // selected.
        Selection.setSelection(spannable, selectionStart, selectionEnd);
    }

    /**
     * Same toggle rule as the character-span version, but only StyleSpans whose style equals type
     * are touched, and there is no force option.
     */
    private static void onChangeFontStyle(TextView textView, int type) {
        if (Utils.isNull(textView)) {
            return;
        }
        int selectionStart = textView.getSelectionStart();
        int selectionEnd = textView.getSelectionEnd();
        if (selectionStart >= selectionEnd) {
            return;
        }
        Spannable spannable = (Spannable) textView.getText();
        StyleSpan[] boldSpans = spannable.getSpans(selectionStart, selectionEnd, StyleSpan.class);
        boolean done = false;
        for (StyleSpan span : boldSpans) {
            if (span.getStyle() == type) {
                int s = spannable.getSpanStart(span);
                int e = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                if (!((selectionStart == s) && (selectionEnd == e))) {
                    if ((selectionStart > s) && (selectionStart >= 0))
                        spannable.setSpan(new StyleSpan(type), s, selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if ((selectionEnd < e) && (selectionEnd < spannable.length()))
                        spannable.setSpan(new StyleSpan(type), selectionEnd, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                done = true;
            }
        }
        if (!done)
            spannable.setSpan(new StyleSpan(type), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Selection.setSelection(spannable, selectionStart, selectionEnd);
    }

    /**
     * ORs the chosen Linkify flags; all false gives 0, which turns auto-linking off.
     */
    public static int getAutoLinkMask(boolean webUrls, boolean emailAddresses, boolean phoneNumbers, boolean mapAddresses) {
        int result = 0;
        if (webUrls) result = result | Linkify.WEB_URLS;
        if (emailAddresses) result = result | Linkify.EMAIL_ADDRESSES;
        if (phoneNumbers) result = result | Linkify.PHONE_NUMBERS;
        if (mapAddresses) result = result | Linkify.MAP_ADDRESSES;
        return result;
    }

    private static void setAutoLinkMask(final TextView textView, int mask) {
        if (Utils.isNull(textView)) {
            return;
        }
        textView.setAutoLinkMask(mask);

    }

    private static void addAutoLinkMask(final TextView textView, int mask) {
        if (Utils.isNull(textView)) {
            return;
        }
        setAutoLinkMask(textView, textView.getAutoLinkMask() | mask);
    }

    /**
     * Clears the mask first, so flags left from an earlier call don't persist; the final mask
     * equals getAutoLinkMask with the same flags. TextView applies the mask when its text is next
     * set.
     */
    public static void applyAutoLinkMask(final TextView textView, boolean webUrls, boolean emailAddresses, boolean phoneNumbers, boolean mapAddresses) {
        if (Utils.isNull(textView)) {
            return;
        }
        setAutoLinkMask(textView, 0);

        if (webUrls) {
            addAutoLinkMask(textView, Linkify.WEB_URLS);
        }
        if (emailAddresses) {
            addAutoLinkMask(textView, Linkify.EMAIL_ADDRESSES);
        }
        if (phoneNumbers) {
            addAutoLinkMask(textView, Linkify.PHONE_NUMBERS);
        }
        if (mapAddresses) {
            addAutoLinkMask(textView, Linkify.MAP_ADDRESSES);
        }

        textView.setLinksClickable(true);
    }

    /**
     * Adds one span per TextStyle on top of whatever spans already exist. Positions are clamped to
     * the text length, so styles saved for longer text don't run past the end. An exception from
     * setSpan, such as start greater than end after clamping, is logged and ends the loop,
     * skipping the remaining entries.
     */
    public static void applyTextStylesList2Spannable(final Spannable spannable, final List<TextStyle> stylesList) {
        if (Utils.isNullVarArgs(spannable, stylesList) || stylesList.isEmpty()) {
            return;
        }
        try {

            for (TextStyle style : stylesList) {
                // Example of clamping: on text of length 5, a style saved as 3..12 becomes 3..5
                // and one saved as 7..9 becomes 5..5.
                int start = Math.min(style.getStartPosition(), spannable.length());
                int end = Math.min(style.getEndPosition(), spannable.length());
                switch (style.getType()) {
                    case UNDERLINE:
                        spannable.setSpan(createCharacterStyleClassInstance(TextStyle.FormatTypes.UNDERLINE, 1), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case STRIKE_THROUGH:
                        spannable.setSpan(createCharacterStyleClassInstance(TextStyle.FormatTypes.STRIKE_THROUGH, 1), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case BOLD:
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case ITALIC:
                        spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case RELATIVE_SIZE:
                        spannable.setSpan(createCharacterStyleClassInstance(TextStyle.FormatTypes.RELATIVE_SIZE, style.getSize()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "applyTextStylesList2Spannable: "+e.getMessage()+"\n"+ Debug.getStackTrace(e) );
        }
    }

    /**
     * Builds a fresh span for one of the three character types; size is used only for
     * RELATIVE_SIZE. A new instance is needed each time because a span object can sit on a
     * Spannable at only one position.
     */
    private static CharacterStyle createCharacterStyleClassInstance(TextStyle.FormatTypes type, float size) {
        switch (type) {
            case UNDERLINE:
                return new UnderlineSpan();
            case STRIKE_THROUGH:
                return new StrikethroughSpan();
            case RELATIVE_SIZE:
                return new RelativeSizeSpan(size);
            default:
                return new UnderlineSpan();
        }
    }

    /**
     * Maps UNDERLINE, STRIKE_THROUGH and RELATIVE_SIZE to their span classes. Any other type
     * leaves the result null, which callers treat as having nothing to query or toggle.
     */
    private static CharacterStyle[] getCharacterStyles(Spannable spannable, int selectionStart, int selectionEnd, TextStyle.FormatTypes type) {
        if (Utils.isNull(spannable)) {
            return null;
        }
        CharacterStyle[] styles = null;
        switch (type) {
            case UNDERLINE:
                styles = spannable.getSpans(selectionStart, selectionEnd, UnderlineSpan.class);
                break;
            case STRIKE_THROUGH:
                styles = spannable.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
                break;
            case RELATIVE_SIZE:
                styles = spannable.getSpans(selectionStart, selectionEnd, RelativeSizeSpan.class);
                break;
        }
        return styles;
    }

    /**
     * Collects every span into TextStyle entries in a fixed order: StyleSpans first, then
     * underline, strikethrough and relative size. Null or blank text gives an empty list. A
     * StyleSpan that is neither BOLD nor ITALIC still produces an entry, but no type is set on it.
     */
    public static List<TextStyle> getTextStylesListBySpannable(final Spannable spannable) {
        List<TextStyle> result = new ArrayList<>();
        if (Utils.isNull(spannable) || StringUtils.isNullOrBlank(spannable.toString())) {
            return result;
        }

        int len = spannable.length();

        StyleSpan[] boldSpans = spannable.getSpans(0, len, StyleSpan.class);
        for (StyleSpan span : boldSpans) {
            int s = spannable.getSpanStart(span);
            int e = spannable.getSpanEnd(span);

            TextStyle style = new TextStyle();
            style.setStartPosition(s);
            style.setEndPosition(e);
            if (span.getStyle() == Typeface.BOLD) style.setType(TextStyle.FormatTypes.BOLD);
            if (span.getStyle() == Typeface.ITALIC) style.setType(TextStyle.FormatTypes.ITALIC);

            result.add(style);
        }

        // The cast holds because getSpans builds its array with the requested span class as the
        // element type.
        UnderlineSpan[] underlineSpans = (UnderlineSpan[]) getCharacterStyles(spannable, 0, spannable.length(), TextStyle.FormatTypes.UNDERLINE);
        if (!Utils.isNull(underlineSpans)) {
            int s;
            int e;
            for (UnderlineSpan span : underlineSpans) {
                s = spannable.getSpanStart(span);
                e = spannable.getSpanEnd(span);
                result.add(new TextStyle(s, e, TextStyle.FormatTypes.UNDERLINE));
            }
        }

        StrikethroughSpan[] strikeThroughSpans = (StrikethroughSpan[]) getCharacterStyles(spannable, 0, spannable.length(), TextStyle.FormatTypes.STRIKE_THROUGH);
        if (!Utils.isNull(strikeThroughSpans)) {
            int s;
            int e;
            for (StrikethroughSpan span : strikeThroughSpans) {
                s = spannable.getSpanStart(span);
                e = spannable.getSpanEnd(span);
                result.add(new TextStyle(s, e, TextStyle.FormatTypes.STRIKE_THROUGH));
            }
        }

        RelativeSizeSpan[] relativeSizeSpans = (RelativeSizeSpan[]) getCharacterStyles(spannable, 0, spannable.length(), TextStyle.FormatTypes.RELATIVE_SIZE);
        if (!Utils.isNull(relativeSizeSpans)) {
            int s;
            int e;
            for (RelativeSizeSpan span : relativeSizeSpans) {
                s = spannable.getSpanStart(span);
                e = spannable.getSpanEnd(span);
                TextStyle style = new TextStyle(s, e, TextStyle.FormatTypes.RELATIVE_SIZE);
                // Keeps the size factor so applyTextStylesList2Spannable can rebuild the same
                // RelativeSizeSpan.
                style.setSize(span.getSizeChange());
                result.add(style);
            }
        }

        return result;
    }
}
