/*
 * Stores a session token through DataHelper under one key and attaches it under HEADER_NAME to
 * OkHttp requests, Glide image URLs and plain header maps. The token is read again at each use, so
 * save and clear affect later requests without rebuilding anything.
 */
package com.pelvomex.yidengtv.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.pelvomex.yidengtv.base.G;

import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class TvSessionManager {

    public static final String HEADER_NAME = "X-YiDeng-TV-Session";
    private static final String STORAGE_KEY = "TvAccessSession";
    private static volatile OkHttpClient sharedHttpClient;

    private TvSessionManager() {
    }

    /**
     * Null is stored as "", so to get a null token and a cleared one look the same.
     */
    public static void save(Context context, String sessionToken) {
        DataHelper.SetData(context, G.SPFile, STORAGE_KEY,
                sessionToken == null ? "" : sessionToken);
    }

    /**
     * Returns "" rather than null, so callers can test with isEmpty alone.
     */
    public static String get(Context context) {
        String token = DataHelper.GetData(context, G.SPFile, STORAGE_KEY);
        return token == null ? "" : token;
    }

    public static void clear(Context context) {
        save(context, "");
    }

    /**
     * One client per process, built lazily with double-checked locking on the volatile field. Only
     * the first caller's context is used, and only through its application context.
     */
    public static OkHttpClient createHttpClient(Context context) {
        OkHttpClient client = sharedHttpClient;
        if (client != null) {
            return client;
        }
        synchronized (TvSessionManager.class) {
            if (sharedHttpClient == null) {
                Context appContext = context.getApplicationContext();
                sharedHttpClient = new OkHttpClient.Builder()
                        .addInterceptor(chain -> {
                            // The token is read on every request, so a token saved or cleared
                            // later takes effect without a new client. With no token, the request
                            // goes out unchanged.
                            Request request = chain.request();
                            String token = get(appContext);
                            if (TextUtils.isEmpty(token)) {
                                return chain.proceed(request);
                            }
                            Request signed = request.newBuilder()
                                    .header(HEADER_NAME, token)
                                    .build();
                            return chain.proceed(signed);
                        })
                        .build();
            }
            return sharedHttpClient;
        }
    }

    public static void cancelCallsWithTag(OkHttpClient client, Object tag) {
        if (client == null || tag == null) {
            return;
        }
        // Queued calls are cancelled first, then running ones.
        cancelTaggedCalls(client.dispatcher().queuedCalls(), tag);
        cancelTaggedCalls(client.dispatcher().runningCalls(), tag);
    }

    private static void cancelTaggedCalls(Iterable<Call> calls, Object tag) {
        for (Call call : calls) {
            // Tags are compared by identity, so cancelling needs the very object set on the
            // request, not an equal one.
            if (call.request().tag() == tag) {
                call.cancel();
            }
        }
    }

    /**
     * Returns an empty immutable map when there is no token, so callers can add the result
     * unconditionally.
     */
    public static Map<String, String> getHeaders(Context context) {
        String token = get(context);
        if (TextUtils.isEmpty(token)) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(HEADER_NAME, token);
    }

    public static GlideUrl createGlideUrl(Context context, String url) {
        String token = get(context);
        // Without a token, the URL carries no extra headers.
        if (TextUtils.isEmpty(token)) {
            return new GlideUrl(url);
        }
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader(HEADER_NAME, token)
                .build();
        return new GlideUrl(url, headers);
    }
}
