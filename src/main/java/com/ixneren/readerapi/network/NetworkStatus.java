/*
 * Static helpers over the platform connectivity service and HttpURLConnection. isWifi and request
 * check the active network through activeNetwork, which falls back to the app instance when no
 * context is given. downloadFile and request open their connections through open, which sets the
 * timeouts. Background requests share a two-thread pool, so at most two run at a time and the rest
 * wait in its queue.
 */
package com.ixneren.readerapi.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Connection state, file downloads and plain HTTP calls (tracker pings) outside Volley. */
public final class NetworkStatus {
    private static final String TAG = "NetworkStatus";
    /**
     * A fixed pool of two threads, never shut down; it is used only by request calls with
     * inBackground set.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private NetworkStatus() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        Context ctx = context != null ? context : GlobalApp.getInstance();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork(null);
        // All three conditions must hold: a Wi-Fi network that is still connecting gives false, as
        // does having no active network.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Downloads url into GlobalConstants.GIF_PATH under its last path segment (where the ad cache looks
     * for it). Blocking; true once the whole body is stored.
     */
    public static boolean downloadFile(String url) {
        File dir = new File(GlobalConstants.GIF_PATH);
        // mkdirs is tried only when the directory is missing, and a failure ends the download
        // before any network call.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // The name is everything after the last '/': for a URL ending in "/ad/banner.gif" it is
        // "banner.gif", and a query string would stay part of the name.
        File target = new File(dir, url.substring(url.lastIndexOf('/') + 1));
        // The body goes to a ".part" file and is renamed only once complete, so the target name
        // never holds a half-written file.
        File part = new File(dir, target.getName() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            // Any status other than 200 counts as a failure, and nothing is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, and then completeness cannot be checked.
            long length = conn.getContentLengthLong();
            long total = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    total += n;
                }
            } finally {
                out.close();
                in.close();
            }
            // Example: a declared length of 5000 with the stream ending after 3200 bytes deletes
            // the part file and returns false; with an unknown length, any amount is accepted.
            if (length >= 0 && total != length) {
                part.delete();
                return false;
            }
            return part.renameTo(target);
        } catch (Exception e) {
            Logger.error(TAG, "download " + url + ": " + e);
            // A failure while opening, reading or writing deletes the part file, and a target from
            // an earlier download is left as it was.
            part.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A GET of url (a POST of the form fields when params is given), with extra headers. The
     * handler, when given, gets a Message: what = HTTP status (-1 when none), obj = the body.
     * With inBackground the call runs on a worker thread, otherwise on the caller's.
     */
    public static void request(final Context context, final Handler handler, final String url,
                               final Map<String, String> params, final Map<String, String> headers,
                               boolean inBackground) {
        // The whole call sits inside one Runnable, so the inline and pooled runs follow the same
        // path.
        Runnable call = new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String body = null;
                NetworkInfo info = activeNetwork(context);
                // With no connected network no connection is tried, and the handler still gets
                // status -1 and a null body.
                if (info != null && info.isConnected()) {
                    HttpURLConnection conn = null;
                    try {
                        conn = open(url);
                        // Request properties must be set before getOutputStream or getResponseCode
                        // connects, since they cannot be changed afterwards.
                        if (headers != null) {
                            for (Map.Entry<String, String> e : headers.entrySet()) {
                                conn.setRequestProperty(e.getKey(), e.getValue());
                            }
                        }
                        // Any non-null params, even an empty map, turn the call into a POST.
                        if (params != null) {
                            conn.setDoOutput(true);
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            OutputStream out = conn.getOutputStream();
                            out.write(formBody(params).getBytes("UTF-8"));
                            out.close();
                        }
                        status = conn.getResponseCode();
                        // Statuses below 400 are read from the input stream and 4xx/5xx from the
                        // error stream, which can be null, leaving the body null.
                        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                        body = in == null ? null : readAll(in);
                    } catch (Exception e) {
                        // If reading fails after the status arrived, the handler gets that real
                        // status with a null body.
                        Logger.error(TAG, "request " + url + ": " + e);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
                if (handler != null) {
                    // obtainMessage puts the status in what and the body in obj; the message is
                    // then handled on the handler's own thread, not the worker.
                    handler.sendMessage(handler.obtainMessage(status, body));
                }
            }
        };
        if (inBackground) {
            // Runs on one of the two pooled threads, and request returns at once.
            executor.execute(call);
        } else {
            // Runs inline, blocking the calling thread until the response arrives or a timeout
            // ends the call.
            call.run();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 30 s of waiting for each read; the read timeout does not limit the
        // whole transfer.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        return conn;
    }

    private static String formBody(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys and values are URL-encoded as UTF-8, and a null value becomes empty: {a="x y",
            // b=null} gives "a=x+y&b=" (pair order follows the map's iteration).
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Decodes the whole body as UTF-8 whatever charset the response declares, and closes the
     * stream itself.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
