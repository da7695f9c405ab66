/*
 * Static helpers shared by the earn tests: they advance the main looper while polling a condition,
 * read strings and toasts, simulate a package install with its broadcast, and fetch the current
 * user's point total from StubServer over HTTP.
 */
package com.ixneren.reader.earn;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.ixneren.reader.ui.util.GlobalApp;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waiting, toasts, package installs and the stand-in server's point total for the earn tests. */
final class EarnTestSupport {
    private EarnTestSupport() {
    }

    static void settle() {
        // Moves only the looper clock forward by 50 ms and runs the tasks that fall due; there is
        // no real sleep here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Up to 400 rounds, about 20 s of looper time, with the condition checked after each
        // settle; a 10 ms real sleep gives network threads time between rounds.
        for (int i = 0; i < 400; i++) {
            settle();
            if (done.call()) return;
            Thread.sleep(10);
        }
        fail("timed out: " + what);
    }

    static void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static String str(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Installs pkg and sends the system's package-added broadcast. */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The install goes through the shadow package manager, so the system sends no broadcast of
        // its own and one is sent by hand with a package: URI whose data carries the name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** The caller's points on the stand-in server. */
    static int serverPoints() throws Exception {
        // Asks for the current user's id from GlobalApp; the answer is JSON holding an integral
        // field.
        URL url = new URL(StubServer.baseUrl() + "/cx/userIntegral?userId=" + GlobalApp.getInstance().getMyUserId());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole body a single token.
            return new JSONObject(s.useDelimiter("\\A").next()).getInt("integral");
        }
    }
}
