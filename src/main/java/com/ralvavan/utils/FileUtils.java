/*
 * Walks file trees recursively, both to delete them and to add up the sizes of their files.
 */
package com.ralvavan.utils;

import java.io.File;

/**
 * Files and folders helpers.
 */
public class FileUtils
{
    /**
     * Deletes a file or a folder with all its content.
     * 
     * @param path
     *            , the file or folder.
     */
    public static void deleteDirectory(String path)
    {
        delete(new File(path));
    }

    /**
     * @return the size in bytes of a file, or of all the files in a folder and its subfolders; 0 if it does not
     *         exist.
     */
    public static long dirSize(File dir)
    {
        // Folders add nothing themselves, only the sizes of their files.
        long size = dir.isFile() ? dir.length() : 0;
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
                size += dirSize(child);
        }
        return size;
    }

    private static void delete(File file)
    {
        // Children are deleted first, since a folder must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                delete(child);
        }
        // A file that can't be deleted stays in place, and no error is raised.
        file.delete();
    }
}
