/*
 * Reads and writes donors' messages with plain HTTP calls on one shared single-thread executor, so
 * requests run one at a time in the order they were queued. readMessages fetches the whole message
 * map, flattens it into a list sorted by date and posts that list to the main thread; writeMessage
 * sends one message as JSON under its key and only logs the outcome. prepareKeyString turns an
 * order id into a usable key.
 */
package valnovex.phototracker.firebase;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Donors' messages in the donation store, a JSON tree over HTTPS: GET messages.json gives every
 * message by key, PUT messages/&lt;key&gt;.json writes one.
 */
public class DonationHelper {
    private static final String TAG = "DonationHelper";

    private static final String URL_DONATIONS = "https://donations.backend-host.example/messages";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Shared by both calls and never shut down; a slow read delays any write queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface onReadCallback {
        void onRead(List<DonationMessage> messages);
    }

    /** Reads every message, newest first, and hands them to the callback on the main thread. */
    public static void readMessages(final onReadCallback callback) {
        // Created on the caller's thread but bound to the main looper, so the callback runs on the
        // main thread whichever thread called readMessages.
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            List<DonationMessage> messages = new ArrayList<>();
            try {
                HttpURLConnection connection = open(URL_DONATIONS + ".json", "GET");
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    Map<String, DonationMessage> byKey = AppGson.get().fromJsonNoException(UrlUtils.getStringFromStream(reader),
                            new TypeToken<Map<String, DonationMessage>>() {}.getType());
                    if (!Utils.isNull(byKey)) {
                        // Only the map values are kept, so the list order comes from the sort
                        // below and not from the store.
                        messages.addAll(byKey.values());
                    }
                } finally {
                    connection.disconnect();
                }
                // Newest first: second is compared with first, so a later date sorts earlier; if
                // either date is null the pair counts as equal.
                Collections.sort(messages, (first, second) -> Utils.isNullVarArgs(first.getDate(), second.getDate()) ? 0
                        : second.getDate().compareTo(first.getDate()));
            } catch (Exception ex) {
                Log.e(TAG, "readMessages: " + ex.getMessage());
            }
            if (!Utils.isNull(callback)) {
                // The callback runs after a failure too, then with whatever was gathered so far,
                // often an empty list.
                handler.post(() -> callback.onRead(messages));
            }
        });
    }

    public static void writeMessage(final DonationMessage message) {
        if (Utils.isNull(message)) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = open(URL_DONATIONS + "/"
                        + URLEncoder.encode(message.getKey(), "UTF-8") + ".json", "PUT");
                try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(AppGson.get().toJsonNoException(message).getBytes(StandardCharsets.UTF_8));
                }
                // Only 200 counts as success; any other status is logged and the caller is never
                // told.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "writeMessage: HTTP " + connection.getResponseCode());
                }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ex) {
                Log.e(TAG, "writeMessage: " + ex.getMessage());
            }
        });
    }

    /** A store key from an order id: the characters a key may not hold become '_'. */
    public static String prepareKeyString(String orderId) {
        // Replaces every ., #, $, [, ] and / with an underscore, e.g. ab.c/d becomes ab_c_d; null
        // stays null.
        return Utils.isNull(orderId) ? null : orderId.replaceAll("[.#$\\[\\]/]", "_");
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }
}
