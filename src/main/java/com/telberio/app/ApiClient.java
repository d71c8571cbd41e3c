/*
 * Fetches the channel list in two layers. fetchChannels starts a thread named "channel-api" that
 * calls download for the body and parses it as a JSON array of channel objects. It then calls one
 * of the callback's two methods on that thread. download is a blocking GET with fixed timeouts
 * that returns the whole body as bytes, and ImageLoader and UpdateChecker reuse it.
 */
package com.telberio.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the channel list from the channel API at R.string.api_url.
 */
public final class ApiClient {
    public interface Callback {
        void onSuccess(List<Channel> channels);
        void onError(Exception error);
    }

    private ApiClient() {}

    /**
     * Fetches and parses the list off the UI thread; the callback runs on that background thread.
     */
    public static void fetchChannels(Context context, Callback callback) {
        // The URL is read from resources on the calling thread, before the worker starts.
        String url = context.getString(R.string.api_url);
        new Thread(() -> {
            List<Channel> channels = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(new String(download(url), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // A missing id, name or streamUrl throws and fails the whole list; the other
                    // three fields fall back to empty text or false.
                    channels.add(new Channel(item.getString("id"), item.getString("name"),
                            item.optString("category", ""), item.optString("logoUrl", ""),
                            item.getString("streamUrl"), item.optBoolean("featured", false)));
                }
            } catch (Exception error) {
                callback.onError(error);
                // Returning here keeps onSuccess from also running after onError.
                return;
            }
            // An empty array still reaches onSuccess, with an empty list.
            callback.onSuccess(channels);
        }, "channel-api").start();
    }

    /**
     * GETs a URL and returns its body; any answer outside 2xx is an IOException.
     */
    static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are in milliseconds: 10 s to connect and 15 s for each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            // getResponseCode sends the request; a 404, for example, becomes "HTTP 404 from"
            // followed by the URL.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " from " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) body.write(buffer, 0, read);
                return body.toByteArray();
            }
        } finally {
            // Runs after a return and after a throw alike.
            connection.disconnect();
        }
    }
}
