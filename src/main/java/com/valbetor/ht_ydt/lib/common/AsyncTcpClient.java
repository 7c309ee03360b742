package com.valbetor.ht_ydt.lib.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one message to the label print server in the background and hands its one-line reply
 * ("OK" when the labels were taken) to onFinished on the UI thread, "" when there is none.
 */
public abstract class AsyncTcpClient extends AsyncTask<Void, Void, String> {

    private final String host;
    private final int port;
    private final String message;

    public AsyncTcpClient(Context context, String host, int port, String message) {
        this.host = host;
        this.port = port;
        this.message = message;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(30000);
            socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return reply == null ? "" : reply.trim();
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        onFinished(result);
    }

    protected abstract void onFinished(String result);
}
