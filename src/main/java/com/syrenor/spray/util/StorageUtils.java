/*
 * Picks a base directory for app files, preferring the app's external Downloads folder and falling
 * back to internal storage.
 */
package com.syrenor.spray.util;

import android.content.Context;
import android.os.Environment;

public class StorageUtils {
    public static String getMainEnvironment(Context cnt){
        if (cnt == null){
            return null;
        }

        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // External storage must be mounted and the directory obtainable; otherwise the internal
        // files directory is used.
        if(isSDPresent && cnt.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
            return cnt.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }

        return cnt.getFilesDir().getAbsolutePath();
    }

    public static String getPathToTemporaryFile(Context cnt) {
        return getMainEnvironment(cnt)+"/temp";
    }
}
