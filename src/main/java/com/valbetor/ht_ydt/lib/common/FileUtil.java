/*
 * Text file helpers that read files, content URIs and streams into strings and write strings to
 * files, all as UTF-8. Each read ends in readStream, which closes the stream it is given.
 */
package com.valbetor.ht_ydt.lib.common;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the whole of a UTF-8 text file.
 */
public class FileUtil {

    public static String readFile(String fileName, String path) throws IOException {
        return readStream(new FileInputStream(new File(path, fileName)));
    }

    public static String readTextFromUri(Uri uri, ContentResolver resolver) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        // openInputStream can return null, and turning that into an IOException gives callers one
        // failure path.
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return readStream(in);
    }

    public static void writeFile(String fileName, String path, String content) throws IOException {
        // FileOutputStream without append truncates the file, so afterwards it holds exactly
        // content.
        try (OutputStream out = new FileOutputStream(new File(path, fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads the stream to its end and closes it. */
    static String readStream(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoding once at the end keeps a multi-byte UTF-8 character whole even when it is
            // split between two 4096-byte reads.
            return bytes.toString("UTF-8");
        }
    }
}
