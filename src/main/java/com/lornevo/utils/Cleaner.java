/*
 * Empties a folder depth first while keeping the folder itself; a path that lists no children does
 * nothing, and failed deletes are logged and skipped.
 */
package com.lornevo.utils;

import android.util.Log;

import java.io.File;

/**
 * Deletes everything below a folder; the folder itself stays.
 */
public class Cleaner
{
    private static final String TAG = "Cleaner";

    public void recursiveCleaning(String path)
    {
        File[] children = new File(path).listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                // Emptied first, since delete fails on a folder that still has children.
                recursiveCleaning(child.getPath());
            }
            if (!child.delete())
            {
                Log.w(TAG, "Could not delete " + child);
            }
        }
    }
}
