package valnovex.phototracker.model;

import java.io.Serializable;

/**
 * A translated text with the languages it was translated from and to. Stored as Gson JSON and
 * kept inside Serializable photos.
 */
public class Translation implements Serializable {
    private String mText;
    private String mLanguageFrom;
    private String mLanguageTo;

    public Translation() {
    } // needed for Gson

    public Translation(String text, String languageFrom, String languageTo) {
        mText = text;
        mLanguageFrom = languageFrom;
        mLanguageTo = languageTo;
    }

    public String getText() {
        return mText;
    }

    public String getLanguageFrom() {
        return mLanguageFrom;
    }

    public String getLanguageTo() {
        return mLanguageTo;
    }
}
