/*
 * Stand-in for the channel reader (an outside library): the channel info is a JSON object written
 * into the installed APK as its zip comment.
 */
package com.meituan.android.common.channel;

import android.content.Context;

import org.json.JSONObject;

import java.util.zip.ZipFile;

public class ChannelReader {
    public static String getChannelInfo(Context context, String key) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            return comment == null ? null : new JSONObject(comment).optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }
}
