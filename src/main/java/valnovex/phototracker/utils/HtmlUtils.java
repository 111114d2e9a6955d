/*
 * Converts between HTML strings and Android spanned text in both directions. Parsing first turns
 * runs of spaces, line breaks and "<" into entities and tags, then hands the string to HtmlCompat;
 * if that fails, the error is logged and the raw text comes back unstyled. Serialising goes either
 * through HtmlCompat or through toHtmlCustom. toHtmlCustom copies the text into a builder and, one
 * span type at a time, removes each span and inserts opening and closing tags around its range.
 * Only then do newlines become line-break tags.
 */
package valnovex.phototracker.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import org.apache.sanselan.util.Debug;

/**
 * Helpers to acquire spanned html text.
 */
public class HtmlUtils {

    private static final String TAG = "HtmlUtils";

    /**
     * Tag strings written by the custom serialiser. Each begin tag's length is added to a span's
     * end offset when the matching end tag is inserted.
     */
    private static class Tags {
        private static final String ITALIC_BEGIN = "<i>";
        private static final String ITALIC_END = "</i>";

        private static final String BOLD_BEGIN = "<b>";
        private static final String BOLD_END = "</b>";

        private static final String STRIKE_THROUGH_BEGIN = "<strike>";
        private static final String STRIKE_THROUGH_END = "</strike>";

        private static final String UNDERLINE_BEGIN = "<u>";
        private static final String UNDERLINE_END = "</u>";

        private static final String NEW_LINE = "<br/>";

        private static final String RELATIVE_SIZE_TAG_END = "</span>";

        // The size argument is not used: a fixed relative size is written
        private static String RELATIVE_SIZE_TAG_BEGIN(float size) {
            return "<span style=\"font-size:1.20em;\">";
        }
    }

    /**
     * Null input yields an empty spannable rather than null. Any exception while preparing or
     * parsing is logged, and the unparsed input is returned as plain text with its tags intact.
     */
    public static Spannable fromHtml(final String html) {
        if (html == null) {
            return new SpannableString("");
        }
        try {
            String htmlPrepared = HtmlUtils.prepareForHtml(html);
            final Spanned t = HtmlCompat.fromHtml(htmlPrepared, HtmlCompat.FROM_HTML_MODE_COMPACT);
            return new SpannableString(t);
        } catch (final Exception e) {
            Log.e(TAG, "fromHtml: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
            return new SpannableString(html);
        }
    }

    /**
     * The order of replacements matters. Runs of three spaces go before pairs, so four spaces
     * become "&nbsp;&nbsp;&nbsp; ". "<" is spaced before any "<br>" is added, so the inserted
     * breaks stay tags. "\r\n" goes before "\n" so a CRLF pair gives one break. Blank input gives
     * an empty string.
     */
    public static String prepareForHtml(String text) {
        if (StringUtils.isNullOrBlank(text)) {
            return StringUtils.EMPTY_STRING;
        }

        // replaceAll takes regular expressions, but none of these patterns contains a
        // metacharacter, so each matches literally; for example "a\r\nb" becomes "a<br>b".
        return text
                .replaceAll("   ", "&nbsp;&nbsp;&nbsp;")
                .replaceAll("  ", "&nbsp;&nbsp;")
                .replaceAll("<", "< ")
                .replaceAll("\r\n", "<br>")
                .replaceAll("\n", "<br>");
    }

    /**
     * Each relative-size span, whatever its factor, is swapped for the fixed span tag pair.
     * Offsets are read inside the loop, after earlier insertions, because spans still attached to
     * the builder move with inserted text.
     */
    private static void processRelativeSizeSpan(@NonNull final SpannableStringBuilder text) {
        final RelativeSizeSpan[] relativeSizeSpans = text.getSpans(0, text.length(), RelativeSizeSpan.class);
        for (final RelativeSizeSpan relativeSizeSpan : relativeSizeSpans) {
            final int spanStart = text.getSpanStart(relativeSizeSpan);
            final int spanEnd = text.getSpanEnd(relativeSizeSpan);
            text.removeSpan(relativeSizeSpan);
            text.insert(spanStart, Tags.RELATIVE_SIZE_TAG_BEGIN(relativeSizeSpan.getSizeChange()));
            // The close tag goes after the original end, shifted by the 32-character open tag: a
            // span over 3..7 gets its open tag at 3 and its close tag at 39.
            text.insert(spanEnd + Tags.RELATIVE_SIZE_TAG_BEGIN(relativeSizeSpan.getSizeChange()).length(), Tags.RELATIVE_SIZE_TAG_END);
        }
    }

    /**
     * Same remove-and-wrap step for a span class whose instances are CharacterStyle objects. The
     * unchecked cast relies on callers passing such a class, as the underline and strikethrough
     * calls do.
     */
    private static void processSpan(@NonNull final SpannableStringBuilder text, @NonNull final Class<?> clazz, @NonNull final String beginTag, @NonNull final String endTag) {
        @SuppressWarnings("unchecked")
        final CharacterStyle[] spans = text.getSpans(0, text.length(), (Class<CharacterStyle>) clazz);
        for (final CharacterStyle characterStyle : spans) {
            final int spanStart = text.getSpanStart(characterStyle);
            final int spanEnd = text.getSpanEnd(characterStyle);
            text.removeSpan(characterStyle);
            text.insert(spanStart, beginTag);
            // In "abcdef" with a span over 1..4, "<u>" goes in at 1 and "</u>" at 4 + 3 = 7,
            // giving "a<u>bcd</u>ef".
            text.insert(spanEnd + beginTag.length(), endTag);
        }
    }

    /**
     * Only plain BOLD and ITALIC styles get tags. Any other StyleSpan, bold-italic included, is
     * still removed, so its styling does not reach the output.
     */
    private static void processStyles(@NonNull final SpannableStringBuilder text, final StyleSpan[] styleSpans) {
        if (Utils.isNull(styleSpans)) {
            return;
        }
        for (final StyleSpan styleSpan : styleSpans) {
            final int spanStart = text.getSpanStart(styleSpan);
            final int spanEnd = text.getSpanEnd(styleSpan);
            text.removeSpan(styleSpan);
            if (styleSpan.getStyle() == Typeface.BOLD) {
                text.insert(spanStart, Tags.BOLD_BEGIN);
                text.insert(spanEnd + Tags.BOLD_BEGIN.length(), Tags.BOLD_END);
            }
            if (styleSpan.getStyle() == Typeface.ITALIC) {
                text.insert(spanStart, Tags.ITALIC_BEGIN);
                text.insert(spanEnd + Tags.ITALIC_BEGIN.length(), Tags.ITALIC_END);
            }
        }
    }

    /**
     * Scans from the end so that replacing one character with a longer string never shifts
     * positions still to be checked. Each match grows the text by to.length() - 1.
     */
    private static void replace(@NonNull final SpannableStringBuilder text, final char from, final String to) {
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == from) {
                text.replace(i, i + 1, to);
            }
        }
    }

    /**
     * Uses the HtmlCompat serialiser; a null input or a thrown exception gives an empty string.
     */
    public static String toHtml(final Spanned spannedHtml) {
        if(Utils.isNull(spannedHtml)) {
            return StringUtils.EMPTY_STRING;
        }
        String htmlText = StringUtils.EMPTY_STRING;
        try {
            htmlText = HtmlCompat.toHtml(spannedHtml, 0);
        }catch(final Exception e) {
            Log.e(TAG, "toHtml: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }
        return htmlText;
    }

    /**
     * Works on a copy, so the caller's Spanned keeps its spans. Bold and italic are handled first,
     * then underline, strikethrough and size. Each pass removes the spans it handles, and later
     * passes re-read the offsets of the rest, which have shifted with the inserted tags.
     */
    public static String toHtmlCustom(final Spanned spannedHtml) {
        if(Utils.isNull(spannedHtml)) {
            return StringUtils.EMPTY_STRING;
        }
        // Create a SpannableStringBuilder from the Spanned
        final SpannableStringBuilder text = new SpannableStringBuilder(spannedHtml);
        final StyleSpan[] styleSpans = text.getSpans(0, spannedHtml.length(), StyleSpan.class);
        processStyles(text, styleSpans);
        processSpan(text, UnderlineSpan.class, Tags.UNDERLINE_BEGIN, Tags.UNDERLINE_END);
        processSpan(text, StrikethroughSpan.class, Tags.STRIKE_THROUGH_BEGIN, Tags.STRIKE_THROUGH_END);
        processRelativeSizeSpan(text);
        // Newlines become <br/> only after every span has been removed, so this growth of the text
        // no longer has span offsets to keep in step.
        replace(text, '\n', Tags.NEW_LINE);
        // Convert SpannableStringBuilder to String
        return text.toString();
    }

}
