/*
 * Downloads the mapping file of a build on a new background thread and hands it to a callback as a
 * MappingReader. The base address is read from the cached remote config entry, and the cache key
 * is appended to it. Every outcome is reported to the callback on that download thread: a missing
 * address, a non-200 status, an I/O error or the readable body.
 */
package com.meituan.android.common.weaver.dev.mapping;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.meituan.android.common.horn.Horn;
import com.sankuai.android.jarvis.Jarvis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the mapping of a build by HTTP GET from the address in the Horn config
 * "ffp-dev-mapping", with the cache key appended.
 */
public class MappingDownloader {

    /**
     * onFetchReader runs while the response is still open. The reader is closed as soon as the
     * method returns, so implementations must read it before returning.
     */
    public interface DownloadCallback {
        void onFetchReader(@NonNull MappingReader mappingReader);

        /**
         * code is the HTTP status for a non-200 reply, with a null throwable. It is -1 for a
         * missing address or an I/O error.
         */
        void onFetchFailed(int code, Throwable throwable);
    }

    private final String cacheKey;
    private final DownloadCallback callback;

    public MappingDownloader(String cacheKey, DownloadCallback callback) {
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    public void start() {
        Jarvis.newThread("weaver-dev-mapping", new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        String address = Horn.accessCache("ffp-dev-mapping");
        if (TextUtils.isEmpty(address)) {
            callback.onFetchFailed(-1, new IOException("no mapping address in Horn config ffp-dev-mapping"));
            return;
        }
        HttpURLConnection connection = null;
        try {
            // trim() drops whitespace around the configured value. The key is appended with no
            // separator, so the address itself must end where the key begins.
            connection = (HttpURLConnection) new URL(address.trim() + cacheKey).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onFetchFailed(code, null);
                return;
            }
            // try-with-resources closes the body before disconnect runs in finally.
            try (Reader body = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                callback.onFetchReader(new MappingReader(body));
            }
        } catch (IOException e) {
            callback.onFetchFailed(-1, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
