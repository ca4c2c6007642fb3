/*
 * Downloads a URL into a file as a Task: process checks for HTTP 200, reads Content-Length, then
 * copies the body in 16 KB reads while checking for cancellation. It publishes a SimpleProgress
 * each time the whole-number percentage changes, and a final 100 is always published on success. A
 * failed or cancelled download deletes the partial file, and the connection is always
 * disconnected.
 */
package com.ralvavan.utils.web;

import android.content.Context;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a URL (HTTP GET) into a file, publishing its progress when the size is known. Its result is the file's
 * path, null if canceled.
 */
public class DownloadUrlTask extends Task<String, SimpleProgress, String>
{
    /**
     * Used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MS = 30000;

    private final URL _url;
    private final String _destPath;

    /**
     * @param url
     *            , the URL to download.
     * @param destPath
     *            , the file to write; its folders are created.
     */
    public DownloadUrlTask(Context context, String url, String destPath) throws MalformedURLException
    {
        // Parsing the URL here makes a malformed URL fail at construction, before the task runs.
        _url = new URL(url);
        _destPath = destPath;
    }

    @Override
    protected String process(String params) throws Exception
    {
        File dest = new File(_destPath);
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try
        {
            int code = connection.getResponseCode();
            // Any status other than 200, including redirects the connection did not follow, fails
            // the task.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + _url);
            String lengthHeader = connection.getHeaderField("Content-Length");
            // Without the header the length is -1, and the percentage then stays at 0 until the
            // end.
            long length = lengthHeader != null ? Long.parseLong(lengthHeader.trim()) : -1;
            if (dest.getParentFile() != null)
                dest.getParentFile().mkdirs();

            int shown = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest))
            {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                int read;
                // Cancellation is checked before each read, so at most one more buffer is written
                // after cancel.
                while (!isCancelled() && (read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                    done += read;
                    // For example, a 1000 byte body read in 300 byte steps publishes 30, 60, 90
                    // and then 100.
                    int percent = length > 0 ? (int) Math.min(100, done * 100 / length) : 0;
                    // Only changes are published, so at most 101 progress events are sent.
                    if (percent != shown)
                    {
                        shown = percent;
                        publishProgress(new SimpleProgress(percent));
                    }
                }
            }
            // The streams are already closed here, so the partial file can be deleted.
            if (isCancelled())
            {
                dest.delete();
                return null;
            }
            // Makes sure 100 is sent once, e.g. for an unknown length or when fewer bytes arrived
            // than declared.
            if (shown != 100)
                publishProgress(new SimpleProgress(100));
            return _destPath;
        }
        catch (IOException e)
        {
            // A failed download leaves no partial file behind.
            dest.delete();
            throw e;
        }
        finally
        {
            // Runs on success, cancellation and failure alike.
            connection.disconnect();
        }
    }
}
