// Stand-in support shared by the ad SDK stand-ins (GDT com.qq.e, TT com.bytedance.sdk.openadsdk,
// JUXIAO com.ak.android, DianGuan com.iclicash.advlib.core, AYang video com.afk.client.ads): the ad
// networks' servers. Their made-up ads take images, landing pages and APKs from the stand-in server
// (the app's SERVER_URL meta-data), report shows/clicks to it, and call back on the main thread.
package stubsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AdSdkSupport {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String base;

    private AdSdkSupport() {
    }

    public static synchronized String base(Context context) {
        if (base == null) {
            try {
                Context app = context.getApplicationContext();
                base = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("SERVER_URL");
            } catch (Exception e) {
                base = "";
            }
            if (!base.endsWith("/")) base += "/";
        }
        return base;
    }

    /** URL of the n-th made-up ad's image for a slot of an ad network ("img" or "icon"). */
    public static String image(Context c, String sdk, String slot, int n, String kind) {
        return base(c) + "ad/image/" + Uri.encode(sdk + "_" + slot + "_" + n + "_" + kind) + ".png";
    }

    public static String landing(Context c, String sdk, String slot, int n) {
        return base(c) + "ad/landing?sdk=" + Uri.encode(sdk) + "&slot=" + Uri.encode(slot) + "&n=" + n;
    }

    public static String apk(Context c, String sdk, String slot) {
        return base(c) + "ad/apk/" + Uri.encode(sdk + "_" + slot) + ".apk";
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long ms) {
        MAIN.postDelayed(r, ms);
    }

    public static void cancel(Runnable r) {
        MAIN.removeCallbacks(r);
    }

    /** The network's own show/click report (fire and forget). */
    public static void track(Context c, String sdk, String event, String slot) {
        final String url = base(c) + "ad/track?sdk=" + Uri.encode(sdk) + "&ev=" + event + "&slot=" + Uri.encode(slot);
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }, "sdk-track").start();
    }

    public static void loadImage(final ImageView view, final String url) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    post(new Runnable() {
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }, "sdk-image").start();
    }

    public interface DownloadCallback {
        void onProgress(long total, long done);

        void onDone(File file, boolean ok);
    }

    /** Fetches url into dir on a worker thread; callbacks on the main thread. */
    public static void download(final String url, final File dir, final DownloadCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                final File file = new File(dir, Uri.parse(url).getLastPathSegment());
                boolean ok = false;
                try {
                    dir.mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    final long total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buf)) != -1; done += n) out.write(buf, 0, n);
                    out.close();
                    in.close();
                    final long got = done;
                    post(new Runnable() {
                        public void run() {
                            cb.onProgress(total, got);
                        }
                    });
                    ok = conn.getResponseCode() == 200;
                } catch (Exception ignored) {
                }
                final boolean result = ok;
                post(new Runnable() {
                    public void run() {
                        cb.onDone(file, result);
                    }
                });
            }
        }, "sdk-download").start();
    }
}
