/*
 * Robolectric tests drive the share, live and pay screens and check what they start, show and send
 * to a local stub HTTP server, which is started once for the class. Tests see results through the
 * shadow application's queue of started activities, the latest toast, the last URL a WebView
 * loaded, and pages fetched straight from the server with get. Network work runs off the main
 * thread, so tests either advance the main looper with settle or poll with waitFor until the
 * expected result appears.
 */
package com.ixneren.reader.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixneren.live.LiveActivity;
import com.ixneren.live.LiveHomeView;
import com.ixneren.live.LivePluginManager;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.monthly.MonthlyActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.H5Android;
import com.ixneren.reader.ui.view.MiGuPayActivity;
import com.ixneren.readerapi.entity.AccountData;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.network.UrlManager;
import com.mianfeia.book.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sharing with points, live pages reached from boards, the bridge and live pages, the pay pages. */
@RunWith(RobolectricTestRunner.class)
public class WebSharePayTest {
    private Application app;

    /**
     * Runs once before any test, so every test can reach StubServer.baseUrl().
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Marks external storage as mounted before each test, so code that checks the storage
        // state sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs only main-looper tasks due within the next 50 ms of virtual time; it does not wait for
     * background threads.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Each round idles the looper and then sleeps 20 ms of real time, which lets background
     * requests to the stub server finish. The worst case is 300 rounds, about 6 s of sleeping,
     * before the test fails with the given label.
     */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            settle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out: " + what);
    }

    /**
     * The "\A" delimiter matches only at the start of input, so next() returns the whole body, and
     * an empty body gives "". HttpURLConnection.getInputStream throws for error status codes, so a
     * failed request fails the test.
     */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /**
     * Each call removes one entry from the application's started-activity queue, so consecutive
     * calls see consecutive starts. It fails if nothing was started or if the next start targets
     * another class.
     */
    private Intent nextActivity(Class<?> cls) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String loaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.inner_web_view)).getLastLoadedUrl();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void shareSuccessAwardsThePoints() throws Exception {
        AccountData user = new AccountData();
        // The id is offset by nanoTime modulo 100000 so runs against the same server are unlikely
        // to reuse a user whose records already exist; for example, nanoTime ending in 12345 gives
        // 812345.
        user.setId(800000 + (int) (System.nanoTime() % 100000));
        GlobalApp.getInstance().setUser(user);
        settle();
        assertEquals(user.getId(), GlobalApp.getInstance().getMyUserId());
        // Installing a package with this name lets the share target resolve, and the send intent
        // must then name this package.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        SocialShareActivity share = Robolectric.buildActivity(SocialShareActivity.class).setup().get();
        share.findViewById(R.id.umeng_share_wechat).performClick();

        Intent send = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm", send.getPackage());
        // The shared text has to contain the share content URL from UrlManager.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(UrlManager.getWXShareContentUrl()));

        // A RESULT_OK result triggers the points award, which goes over the network, so the test
        // polls for the success toast instead of calling settle once.
        shadowOf(share).receiveResult(send, Activity.RESULT_OK, null);
        waitFor("points toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.txt_earn_integral_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(share.isFinishing());
        // Reads the user's integral records back from the stub server. The |= loop passes if any
        // record has mode 5, and an empty array fails.
        JSONArray records = new JSONObject(get(StubServer.baseUrl() + "/cx/userIntegral?userId=" + user.getId())).getJSONArray("records");
        boolean shareRecord = false;
        for (int i = 0; i < records.length(); i++) {
            shareRecord |= records.getJSONObject(i).getInt("mode") == 5;
        }
        assertTrue(records.toString(), shareRecord);
    }

    @Test
    public void shareCancelledAwardsNothing() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        SocialShareActivity share = Robolectric.buildActivity(SocialShareActivity.class).setup().get();
        // The qzone button is used with this package installed; a RESULT_CANCELED result must show
        // the cancel toast and finish the screen.
        share.findViewById(R.id.umeng_share_qzone).performClick();
        Intent send = shadowOf(share).getNextStartedActivityForResult().intent;
        shadowOf(share).receiveResult(send, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(app.getString(R.string.txt_share_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }

    @Test
    public void liveUrlsReachTheLivePage() throws Exception {
        Activity host = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The index URL is built from the plugin manager's live key, and BoardHelper.handleUrl
        // must open LiveActivity on exactly that URL.
        String index = UrlManager.getLiveIndexUrl(LivePluginManager.getInstance().getLiveKey());
        BoardHelper.handleUrl(host, index);
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, nextActivity(LiveActivity.class)).setup().get();
        settle();
        assertEquals(index, loaded(live));

        // the live page's command (jsClient) opens an anchor's attention page
        H5Android liveStub = (H5Android) shadowOf((WebView) live.findViewById(R.id.inner_web_view)).getJavascriptInterface("stub");
        // The command JSON carries fun "anchorCenter" and the anchor id "201" as data. It must
        // start a LiveActivity of type TYPE_ATTENTION whose page is the attention URL for anchor
        // 201.
        liveStub.jsClient("{\"fun\":\"anchorCenter\",\"data\":\"201\"}");
        settle();
        Intent attention = nextActivity(LiveActivity.class);
        assertEquals(LiveHomeView.TYPE_ATTENTION, attention.getIntExtra(LiveActivity.EXTRA_TYPE, 0));
        LiveActivity anchor = Robolectric.buildActivity(LiveActivity.class, attention).setup().get();
        settle();
        assertEquals(UrlManager.getLiveAttentionUrl(LivePluginManager.getInstance().getLiveKey(), "201"), loaded(anchor));

        // a pay result waits on the shared plugin manager only while its page is there
        org.robolectric.android.controller.ActivityController<LiveActivity> paid = Robolectric.buildActivity(LiveActivity.class, attention).setup();
        ((LiveHomeView) ((android.view.ViewGroup) paid.get().findViewById(android.R.id.content)).getChildAt(0))
                .onActivityResult(4096, 0, new Intent().putExtra("extra_params", "{}"));
        paid.pause().stop().destroy();
        java.lang.reflect.Field listener = LivePluginManager.class.getDeclaredField("listener");
        listener.setAccessible(true);
        assertNull(listener.get(LivePluginManager.getInstance()));

        // the bridge's fetchLiveData opens a room, which the server shows
        H5Android stub = (H5Android) shadowOf((WebView) host.findViewById(R.id.inner_web_view)).getJavascriptInterface("stub");
        // jsControlClient takes a nested command: fetchLiveData wraps
        // {"fun":"live","data":"10001"}, which must open a LiveActivity whose EXTRA_URL points at
        // room 10001 on the stub server.
        stub.jsControlClient("{\"fun\":\"fetchLiveData\",\"data\":{\"fun\":\"live\",\"data\":\"10001\"}}");
        settle();
        String room = nextActivity(LiveActivity.class).getStringExtra(LiveActivity.EXTRA_URL);
        assertTrue(room, room.contains("/cx/live/room?roomid=10001"));
        // The room page is fetched straight from the server to confirm the URL leads to real
        // content.
        assertTrue(get(room).contains("正在朗读《青石巷的灯》"));
    }

    @Test
    public void monthlyPageAnswersUnpaid() throws Exception {
        final MonthlyActivity page = Robolectric.buildActivity(MonthlyActivity.class).setup().get();
        // A non-empty price view shows the plan data has arrived from the server; the status must
        // still read as having no monthly plan.
        waitFor("plan price", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(page, R.id.pay_price_view).length() > 0;
            }
        });
        assertEquals(app.getString(R.string.txt_monthly_none), text(page, R.id.pay_status_view));
        page.findViewById(R.id.pay_button).performClick();
        // After a pay click the stub server's answer surfaces as this toast. The status stays
        // unchanged and the activity result is not RESULT_OK.
        waitFor("pay answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付未开通".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(app.getString(R.string.txt_monthly_none), text(page, R.id.pay_status_view));
        assertNotEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void miguPayPageAnswersUnpaid() throws Exception {
        Activity host = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // ReaderNavigator.startMiGuPay must start MiGuPayActivity, which is then built from that
        // very intent.
        ReaderNavigator.startMiGuPay(host, new Chapter("10003", "1000304", "第四章 青云渡"));
        final MiGuPayActivity page = Robolectric.buildActivity(MiGuPayActivity.class, nextActivity(MiGuPayActivity.class)).setup().get();
        waitFor("chapter price", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(page, R.id.pay_price_view).length() > 0;
            }
        });
        // The price text must equal the txt_migu_price string formatted with 8.
        assertEquals(app.getString(R.string.txt_migu_price, 8), text(page, R.id.pay_price_view));
        page.findViewById(R.id.pay_button).performClick();
        waitFor("buy answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付未开通".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the buy attempt the chapter must still show as unbought, with no RESULT_OK set.
        assertEquals(app.getString(R.string.txt_migu_unbought), text(page, R.id.pay_status_view));
        assertNotEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}
