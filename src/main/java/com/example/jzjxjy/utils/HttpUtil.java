/*
 * Both calls build a POST of the given body to the given URL on one shared client. The async form
 * hands the answer to an OkHttp Callback, while the sync form returns only the body text of a
 * successful reply.
 */
package com.example.jzjxjy.utils;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts to the app's server with OkHttp, either asynchronously or on the calling thread.
 */
public class HttpUtil {
    /**
     * One client for both methods, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** The body of a synchronous post; empty, never null, when the post failed. */
    public static class Response {
        public String content = "";
    }

    /**
     * Posts body to url on OkHttp's own threads; callback hears the answer there.
     */
    public void sendOkHttpRequest(String url, RequestBody body, Callback callback) {
        // enqueue returns at once, and the callback runs on an OkHttp worker thread, so UI work
        // there must be posted to the main thread.
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    /**
     * Posts body to url on the calling thread, which must not be the main thread.
     */
    public static Response httpPost(String url, RequestBody body) {
        Response r = new Response();
        try (okhttp3.Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            // A non-2xx status or a failed connection leaves content as the empty string, which is
            // how callers see any failure; IOExceptions are only printed.
            if (response.isSuccessful() && response.body() != null) {
                r.content = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;
    }
}
