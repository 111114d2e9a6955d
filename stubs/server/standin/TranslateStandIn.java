// Stand-in for the Google Translate web endpoint the app calls (translate.googleapis.com,
// /translate_a/single?client=gtx&dt=t&sl=..&tl=..&q=..): translates word by word with a small
// built-in English / Russian / German dictionary, keeping unknown words, punctuation and capitals,
// and answers in the service's array form [[["translated","source",null,null,1]],null,"sl"].
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranslateStandIn implements HttpHandler {
    public static final String HOST = "translate.googleapis.com";

    private static final String[] LANGUAGES = {"en", "ru", "de"};
    private static final String[][] WORDS = {
            {"hello", "привет", "hallo"},
            {"good", "хороший", "gut"},
            {"beautiful", "красивый", "schön"},
            {"track", "трек", "strecke"},
            {"photo", "фото", "foto"},
            {"view", "вид", "aussicht"},
            {"mountain", "гора", "berg"},
            {"lake", "озеро", "see"},
            {"road", "дорога", "straße"},
            {"day", "день", "tag"},
            {"thanks", "спасибо", "danke"},
            {"walk", "прогулка", "spaziergang"},
            {"a", "", "ein"},
            {"the", "", "die"},
            {"what", "какой", "was"},
            {"very", "очень", "sehr"},
    };
    private static final Pattern WORD = Pattern.compile("[\\p{L}]+");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/translate_a/single")) {
            StandInServer.send(ex, 404, "text/plain", "no route " + ex.getRequestURI());
            return;
        }
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String text = q.getOrDefault("q", "");
        int to = index(q.get("tl"));
        if (to < 0) {
            StandInServer.send(ex, 400, "text/plain", "unsupported target language " + q.get("tl"));
            return;
        }
        // Source detection recognises only three languages: any Cyrillic text is taken as ru, a
        // German-only dictionary word as de, and everything else as en, whereas the real service
        // detects many languages.
        int from = "auto".equals(q.get("sl")) || q.get("sl") == null ? detect(text) : index(q.get("sl"));
        // A given source language other than en, ru or de returns the text unchanged and echoes
        // that code back, where the real service would translate it.
        String translated = from < 0 ? text : translate(text, from, to);

        JsonArray part = new JsonArray();
        part.add(translated);
        part.add(text);
        part.add(JsonNull.INSTANCE);
        part.add(JsonNull.INSTANCE);
        part.add(1);
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonArray answer = new JsonArray();
        answer.add(parts);
        answer.add(JsonNull.INSTANCE);
        answer.add(from < 0 ? q.get("sl") : LANGUAGES[from]);
        StandInServer.send(ex, 200, "application/json", answer.toString());
    }

    private static int index(String language) {
        for (int i = 0; i < LANGUAGES.length; i++)
            if (LANGUAGES[i].equals(language)) return i;
        return -1;
    }

    /** Cyrillic is Russian; a known German word makes German; else English. */
    private static int detect(String text) {
        if (text.matches("(?s).*\\p{IsCyrillic}.*")) return 1;
        Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find())
            for (String[] row : WORDS)
                if (row[2].equals(m.group()) && !row[0].equals(m.group())) return 2;
        return 0;
    }

    private static String translate(String text, int from, int to) {
        Matcher m = WORD.matcher(text);
        StringBuilder result = new StringBuilder();
        int last = 0;
        while (m.find()) {
            result.append(text, last, m.start());
            result.append(translateWord(m.group(), from, to));
            last = m.end();
        }
        result.append(text.substring(last));
        return result.toString().replaceAll(" {2,}", " ").trim();
    }

    private static String translateWord(String word, int from, int to) {
        String lower = word.toLowerCase(Locale.ROOT);
        for (String[] row : WORDS) {
            if (!row[from].isEmpty() && row[from].equals(lower)) {
                String target = row[to];
                return Character.isUpperCase(word.charAt(0)) && !target.isEmpty()
                        ? Character.toUpperCase(target.charAt(0)) + target.substring(1) : target;
            }
        }
        return word;
    }
}
