/*
 * Stand-in for the CIP storage library (an outside library): paths under the app's files dir.
 */
package com.meituan.android.cipstorage;

import android.content.Context;

import java.io.File;

public class CIPStorageCenter {
    /**
     * Gives files/<channel>/<name> and creates nothing.
     */
    public static File requestFilePath(Context context, String channel, String name) {
        return new File(new File(context.getFilesDir(), channel), name);
    }
}
