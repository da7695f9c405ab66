/*
 * Drives a full app start under Robolectric and saves screenshots along the way. It starts
 * StubServer, marks external storage mounted, builds FlashActivity from a launcher intent, and
 * polls until the splash starts its next activity. It then builds FrameActivity from that intent
 * and clicks each tab, drawing every screen into a PNG under target. launch stops the server in a
 * finally block, even when an assertion fails.
 */
package com.ixneren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.reader.ui.FlashActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.mianfeia.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a device would: the stand-in server, mounted storage, the
 * launcher activity (splash), then the main screen and each of its tabs, saving every screen as
 * target/screen-N-NAME.png. Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * Sequence number for screenshot files. The first one is screen-1-splash.png.
     */
    private int shot;

    @Test
    public void launch() throws Exception {
        StubServer.start();
        try {
            launchApp();
        } finally {
            StubServer.stop();
        }
    }

    private void launchApp() throws Exception {
        // The state is set before the splash is built so its startup sees writable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, launcher).setup().get();
        run(1500);
        save(flash, "splash");
        Intent next = null;
        // Polls up to 150 times in 100 ms steps, which gives the splash 15 s of app clock to move
        // on.
        for (int i = 0; i < 150 && next == null; i++) {
            run(100);
            next = shadowOf(flash).getNextStartedActivity();
        }
        if (next == null || !FrameActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the splash did not open the main screen: " + next);
        }
        // Robolectric only records the started intent, so the main screen is built from it by
        // hand.
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, next).setup().get();
        // The names follow the tab bar's child order and are used only in file names.
        String[] tabs = {"board", "shelf", "category", "make-money", "my"};
        ViewGroup tabBar = (ViewGroup) frame.findViewById(R.id.frame_tab_bar);
        for (int i = 0; i < tabs.length; i++) {
            tabBar.getChildAt(i).performClick();
            run(2000);
            save(frame, "main-" + tabs[i]);
        }
        System.out.println("main screen reached; screens saved under " + new File("target").getAbsolutePath());
    }

    /** Lets the app work for ms of its clock, background threads included. */
    private static void run(int ms) throws InterruptedException {
        // Each step advances the main looper 100 ms and sleeps 20 ms of real time so background
        // threads, such as HTTP calls to StubServer, can progress. For example, run(1500) makes 15
        // steps, about 300 ms of wall time.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // These come from the config qualifiers: 360x640 dp at xhdpi (2x) gives 720x1280 px.
        int w = root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out explicitly so it has a size before being drawn
        // into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", String.format("screen-%d-%s.png", ++shot, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
