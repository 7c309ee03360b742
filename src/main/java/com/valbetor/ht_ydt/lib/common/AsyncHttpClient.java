package com.valbetor.ht_ydt.lib.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request in the background and hands the reply text to onFinished on the UI thread.
 * A non-empty body is posted as JSON; an empty body makes a plain GET, as for the config files.
 * When the server can't be reached the reply is "" and the status 0.
 */
public abstract class AsyncHttpClient extends AsyncTask<Void, Void, String> {

    private final String url;
    private final String body;
    private int statusCode;

    public AsyncHttpClient(Context context, String url, String body) {
        this.url = url;
        this.body = body;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (!body.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            statusCode = connection.getResponseCode();
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : FileUtil.readStream(in);
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        onFinished(result, statusCode);
    }

    protected abstract void onFinished(String result, int statusCode);
}
