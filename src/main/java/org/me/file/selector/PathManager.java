package org.me.file.selector;

import android.os.Environment;

import java.io.File;

/**
 * The folder a selector lists.
 */
public class PathManager
{
    /**
     * null gives the starting folder (the external storage), a folder gives that folder.
     */
    public static File getPatch(File folder)
    {
        if (folder == null)
        {
            return Environment.getExternalStorageDirectory();
        }

        return folder;
    }
}
