package com.valbetor.ht_ydt.lib.common;

import android.os.AsyncTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads one file by FTP in the background. execute takes server ("host" or "host:port"),
 * user, password, "download", the local path and the remote path; the listener gets "OK" or
 * what went wrong, on the UI thread.
 */
public class AsyncFtpClient extends AsyncTask<String, Void, String> {

    public interface TaskListener {
        void onFinished(String result);
    }

    private final TaskListener listener;

    public AsyncFtpClient(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        if (!"download".equals(params[3])) {
            return "unknown mode " + params[3];
        }
        FTPClient ftp = new FTPClient();
        try {
            String[] server = params[0].split(":");
            ftp.connect(server[0], server.length > 1 ? Integer.parseInt(server[1]) : FTP.DEFAULT_PORT);
            if (!ftp.login(params[1], params[2])) {
                return ftp.getReplyString();
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            boolean done;
            try (OutputStream out = new FileOutputStream(params[4])) {
                done = ftp.retrieveFile(params[5], out);
            }
            return done ? "OK" : ftp.getReplyString();
        } catch (IOException e) {
            return String.valueOf(e.getMessage());
        } finally {
            try {
                ftp.disconnect();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onFinished(result);
    }
}
