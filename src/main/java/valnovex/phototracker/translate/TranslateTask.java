/*
 * Sends one text to the translate endpoint on a worker thread through AsyncTaskRunner, parses the
 * JSON array answer into a Translation, and reports on the main thread. doInBackground leaves
 * either mTranslation set or a non-blank mErrorDescription. onPostExecute chooses which callback
 * method to call by whether that error text is blank.
 */
package valnovex.phototracker.translate;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import valnovex.phototracker.model.Translation;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Translates one text with the Google Translate web service. A blank source language lets the
 * service detect it.
 */
public class TranslateTask extends AsyncTaskRunner<Void> {

    private static final String URL_TRANSLATE = "https://translate.googleapis.com/translate_a/single";

    private String mSource;
    private String mLanguageFrom;
    private String mLanguageTo;
    private OnTranslateCompleted mCallback;
    private Translation mTranslation;
    private String mErrorDescription;

    public TranslateTask(String source, String languageFrom, String languageTo, OnTranslateCompleted callback) {
        mSource = source;
        mLanguageFrom = languageFrom;
        mLanguageTo = languageTo;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cleared first, so onPostExecute reports success unless one of the steps below records an
        // error.
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            // Each value is URI-encoded, so spaces or an '&' in the text cannot split the query.
            String url = URL_TRANSLATE + "?client=gtx&dt=t"
                    + "&sl=" + Uri.encode(StringUtils.isNullOrBlank(mLanguageFrom) ? "auto" : mLanguageFrom)
                    + "&tl=" + Uri.encode(mLanguageTo)
                    + "&q=" + Uri.encode(mSource);
            String body = UrlUtils.getUrlString(url);
            if (Utils.isNull(body)) {
                mErrorDescription = "Translation service is not available";
                return null;
            }
            // [[["translated part","source part",...],...],null,"detected source language",...]
            JsonArray answer = JsonParser.parseString(body).getAsJsonArray();
            StringBuilder text = new StringBuilder();
            // The first element holds one pair per text segment. Joining their first items
            // rebuilds the whole translation: [["Hello. ","Hallo. "],["Bye","Tschüss"]] gives
            // "Hello. Bye".
            for (JsonElement part : answer.get(0).getAsJsonArray()) {
                text.append(part.getAsJsonArray().get(0).getAsString());
            }
            // Index 2 holds the detected source language when present; otherwise the requested
            // language is kept, which may be blank when detection was asked for.
            String languageFrom = (answer.size() > 2 && answer.get(2).isJsonPrimitive()) ? answer.get(2).getAsString() : mLanguageFrom;
            mTranslation = new Translation(text.toString(), languageFrom, mLanguageTo);
        } catch (Exception e) {
            // Network failures and answers of an unexpected shape all land here; toString gives
            // the exception's class name plus its message.
            mErrorDescription = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        // Without a callback the result is dropped.
        if (Utils.isNull(mCallback)) {
            return;
        }
        if (!StringUtils.isNullOrBlank(mErrorDescription)) {
            mCallback.onTaskFailed(mErrorDescription);
        } else {
            mCallback.onTaskCompleted(mTranslation);
        }
    }
}
