/*
 * process wraps unzip with cleanup. It notes whether the destination existed, lets unzip extract
 * entry by entry while checking for cancellation, and afterwards deletes the zip; on failure or
 * cancel it also deletes the folder when it made it. unzip reports progress in whole percentages
 * of the bytes it writes.
 */
package com.ralvavan.zip;

import android.content.Context;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips a file into a folder, publishing its progress. Its result is the folder's path, null if canceled. A folder
 * it created is removed again if it fails or is canceled.
 */
public class UnzipTask extends Task<String, SimpleProgress, String>
{
    private final String _zipPath;
    private final String _destPath;
    private final boolean _deleteZip;

    /**
     * @param zipPath
     *            , the zip file.
     * @param destPath
     *            , the folder to unzip into.
     * @param deleteZip
     *            , true to delete the zip file once done with it: unzipped, failed or canceled.
     */
    public UnzipTask(Context context, String zipPath, String destPath, boolean deleteZip)
    {
        _zipPath = zipPath;
        _destPath = destPath;
        _deleteZip = deleteZip;
    }

    @Override
    protected String process(String params) throws Exception
    {
        File dest = new File(_destPath);
        // Checked before extracting, so only a folder this task made is ever deleted, and files in
        // a folder that already existed are left.
        boolean created = !dest.exists();
        try
        {
            unzip(dest);
        }
        catch (IOException | RuntimeException e)
        {
            if (created)
                FileUtils.deleteDirectory(_destPath);
            // Rethrown after cleanup; the finally block deletes the zip on success, failure and
            // cancel alike.
            throw e;
        }
        finally
        {
            if (_deleteZip)
                new File(_zipPath).delete();
        }
        // unzip returns early when canceled, so a partial result turns into null here.
        if (isCancelled())
        {
            if (created)
                FileUtils.deleteDirectory(_destPath);
            return null;
        }
        return _destPath;
    }

    private void unzip(File dest) throws IOException
    {
        try (ZipFile zip = new ZipFile(_zipPath))
        {
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            long total = 0;
            for (ZipEntry entry : entries)
                total += Math.max(0, entry.getSize());
            long done = 0;
            // Starts at -1 so the first percentage, even 0, is published; later ones are published
            // only when they change, at most 101 updates.
            int shown = -1;
            byte[] buffer = new byte[16 * 1024];
            dest.mkdirs();
            for (ZipEntry entry : entries)
            {
                if (isCancelled())
                    return;
                File file = new File(dest, entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                // Entries may come without entries for their folders, so parent folders are made
                // here.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file))
                {
                    int read;
                    while ((read = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, read);
                        done += read;
                        // Example: a total of 2,000,000 bytes with 300,000 written gives 15; min
                        // caps it at 100 when entries hold more than their recorded sizes, and it
                        // stays 0 when no size is known.
                        int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                        if (percent != shown)
                        {
                            shown = percent;
                            publishProgress(new SimpleProgress(percent));
                        }
                    }
                }
            }
            // Sends the closing 100 when the loop never reached it, such as when no size was
            // known; a canceled run returns before this.
            if (shown != 100)
                publishProgress(new SimpleProgress(100));
        }
    }
}
