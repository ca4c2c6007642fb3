/*
 * Stores the list as JSON through Gson in a hidden file in the zave's folder: putParts writes it
 * and getParts reads it back. ZavePartBuilderTask relies on null versus an empty list to tell an
 * unknown state from a finished one.
 */
package com.ralvavan.utils.zave;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Keeps, in a zave's folder, the list of its parts still to fetch (an empty list once all are there).
 */
public class ZavePartPersistor
{
    private static final String PARTS_FILE = ".zaveParts";

    /**
     * @param zavePath
     *            , the zave's folder.
     * @return the parts still to fetch, or null if no list was stored (or it can't be read).
     */
    public static List<ZavePart> getParts(String zavePath)
    {
        File file = new File(zavePath, PARTS_FILE);
        if (!file.isFile())
            return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
            return new Gson().fromJson(reader, new TypeToken<List<ZavePart>>()
            {
            }.getType());
        }
        catch (IOException | JsonParseException e)
        {
            e.printStackTrace();
            // A broken file is treated like a missing one, so callers work the list out again.
            return null;
        }
    }

    /**
     * Stores the parts still to fetch of the zave in the given folder.
     */
    static void putParts(String zavePath, List<ZavePart> parts) throws IOException
    {
        File file = new File(zavePath, PARTS_FILE);
        File tmp = new File(zavePath, PARTS_FILE + ".tmp");
        // Writes the whole list to a temporary file first and moves it over the old one only after
        // writing ended, so a failed write leaves the previous list in place.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))
        {
            new Gson().toJson(parts, writer);
        }
        if (!tmp.renameTo(file))
            throw new IOException("Can't write " + file);
    }
}
