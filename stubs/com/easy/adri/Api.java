// Stand-in for the "easy adri" helper library's Api: JSON POST requests to one server.
package com.easy.adri;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Api {

    private static final String TAG = "Api";
    private static final int TIMEOUT_MS = 10000;

    private final String mBaseUrl;

    public Api(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * POSTs body as JSON to baseUrl + path on a background thread. cb receives the JSON answer on
     * the main thread, or null on any failure (including a non-2xx status).
     */
    public void post(final String path, final JSONObject body, final JavaHelpers.CallBackWithArg<JSONObject> cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = request(path, body);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cb.call(answer);
                    }
                });
            }
        }).start();
    }

    private JSONObject request(String path, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.w(TAG, "POST " + path + " answered " + status);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(Useful.readStream(in));
            }
        } catch (Exception e) {
            Log.w(TAG, "POST " + path + " failed: " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
