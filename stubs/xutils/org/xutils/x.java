/*
 * Stand-in for xUtils 3's entry point (org.xutils.x), which no registry here serves. Written for
 * this project from MainActivity's calls: each request runs on a thread of its own over
 * HttpURLConnection, and its callbacks are handed to the main thread one after another. An answer
 * other than 2xx, or an I/O error, goes to onError; onFinished comes last.
 */
package org.xutils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class x {
    private static final HttpManager HTTP = new HttpManager();

    private x() {
    }

    public static HttpManager http() {
        return HTTP;
    }

    public static class Ext {
        /** Nothing of the application is needed by the HTTP part. */
        public static void init(Application app) {
        }
    }

    public static class HttpManager {
        /** With a save path the answer is streamed into that file and handed on as a File. */
        public <T> void get(RequestParams params, Callback.CommonCallback<T> callback) {
            request("GET", params, callback);
        }

        /** The answer is handed on as a String. */
        public <T> void post(RequestParams params, Callback.CommonCallback<T> callback) {
            request("POST", params, callback);
        }

        @SuppressWarnings("unchecked")
        private <T> void request(String method, RequestParams params, Callback.CommonCallback<T> callback) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    Object result = send(method, params, callback, main);
                    main.post(() -> {
                        try {
                            callback.onSuccess((T) result);
                        } catch (Throwable ex) {
                            callback.onError(ex, true);
                        }
                        callback.onFinished();
                    });
                } catch (IOException ex) {
                    main.post(() -> {
                        callback.onError(ex, false);
                        callback.onFinished();
                    });
                }
            }).start();
        }

        private Object send(String method, RequestParams params, Callback.CommonCallback<?> callback, Handler main) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(params.getUrl()).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod(method);
                if ("POST".equals(method)) {
                    connection.setDoOutput(true);
                    connection.getOutputStream().close();
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " from " + params.getUrl());
                }
                try (InputStream in = connection.getInputStream()) {
                    String savePath = params.getSaveFilePath();
                    if (savePath == null) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        copy(in, body, connection.getContentLengthLong(), callback, main);
                        return body.toString("UTF-8");
                    }
                    File file = new File(savePath);
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out, connection.getContentLengthLong(), callback, main);
                    }
                    return file;
                }
            } finally {
                connection.disconnect();
            }
        }

        private void copy(InputStream in, OutputStream out, long total, Callback.CommonCallback<?> callback, Handler main) throws IOException {
            byte[] buffer = new byte[8192];
            long current = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                current += read;
                // Only onLoading is reported here; this stub never calls onWaiting or onStarted,
                // which xUtils calls on a ProgressCallback.
                if (callback instanceof Callback.ProgressCallback) {
                    long loaded = current;
                    main.post(() -> ((Callback.ProgressCallback<?>) callback).onLoading(total, loaded, true));
                }
            }
        }
    }
}
