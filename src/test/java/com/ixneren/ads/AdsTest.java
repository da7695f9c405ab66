/*
 * Tests the ad stack against StubServer, whose AdApi records the show, click and tracking reports
 * the app sends. Banners are built from an adId attribute and watched through Counter; clicks go
 * through AdClickHandler with AdvertData built by localAd; AdvertisementService is driven directly
 * for APK downloads. Helpers advance the main looper in small steps with short real sleeps so
 * network threads can answer. The server runs for the whole class, so checks on reports either
 * match specific fields or compare against a count taken first.
 */
package com.ixneren.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.ads.feed.PopupAdController;
import com.ixneren.ads.listener.AdCallback;
import com.ixneren.ads.listener.AdLoadCallback;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.reader.ui.BookDetailActivity;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.util.EarnTaskManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.EventBus.EventBusHub;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.entity.AccountData;
import com.mianfeia.book.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import stubserver.AdApi;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ads: slot config to slot views, SDK stand-ins, show/click reports, click limits, targets, APK download, close. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Activities built by this test. tearDown empties their content views.
     */
    private final List<Activity> activities = new ArrayList<>();

    @BeforeClass
    public static void server() {
        // Started once for the class and not stopped here. Reports from earlier tests stay in
        // AdApi.reports().
        StubServer.start();
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stored ad records are cleared so click counts from one test don't count against
        // another's limit.
        CacheDatabase.getInstance().clearAdRecords();
    }

    @After
    public void tearDown() {
        for (Activity a : activities) {
            ((ViewGroup) a.findViewById(android.R.id.content)).removeAllViews();
        }
    }

    /** Subscriber of the ads' event bus. */
    public static class Events {
        /**
         * Filled by onEventMainThread once the instance is registered with EventBusHub.
         */
        public final List<AdvertData> got = new ArrayList<>();

        public void onEventMainThread(AdvertData data) {
            got.add(data);
        }
    }

    /**
     * Allows at most 200 rounds of 50 ms on the looper (10 s of app clock, about 3 s of real
     * sleep). The condition is asserted once more at the end.
     */
    private static void await(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(15);
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    /**
     * Makes ms / 50 rounds, so run(500) makes 10 rounds and any value under 50 makes none.
     */
    private static void run(int ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(15);
        }
    }

    private Activity activity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        activities.add(a);
        return a;
    }

    private AdvtisementBannerView banner(Activity a, String adId, AdLoadCallback callback) {
        // The adId attribute chooses the slot whose configuration the view loads.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adId, adId).build();
        AdvtisementBannerView view = new AdvtisementBannerView(a, attrs);
        view.setAdViewListener(callback);
        a.setContentView(view);
        return view;
    }

    /**
     * Compares as text, so want 0 matches a report whose field reads "0".
     */
    private static boolean reported(String kind, String key, String value, String field, Object want) {
        for (JSONObject o : AdApi.reports()) {
            if (kind.equals(o.optString("kind")) && value.equals(o.optString(key)) && String.valueOf(want).equals(o.optString(field))) {
                return true;
            }
        }
        return false;
    }

    /** Counts shows and closes of a slot. */
    static class Counter implements AdLoadCallback {
        int shown, closed;

        public void onAdShow() { shown++; }

        public void onAdClose() { closed++; }

        /**
         * Always true, so the callback never blocks a banner from showing.
         */
        public boolean canShow() { return true; }
    }

    /**
     * The image URL points at StubServer. urlType and quoteUrl decide where AdClickHandler sends a
     * click.
     */
    private static AdvertData localAd(String advId, int urlType, String quoteUrl, int maxClick) {
        AdvertData d = new AdvertData();
        d.setAdvId(advId);
        d.setVisible(true);
        d.setAdId(9001);
        d.setId(91);
        d.setAdType(3);
        d.setAdUrlType(urlType);
        d.setQuoteUrl(quoteUrl);
        d.setMaxClick(maxClick);
        d.setImageUrl(StubServer.baseUrl() + "/ad/image/LOCAL_" + advId + "_1_popup.png");
        return d;
    }

    @Test
    public void localImageAd_configReachesBanner_andShowIsReported() throws Exception {
        Counter counter = new Counter();
        AdvtisementBannerView view = banner(activity(), "GG-3", counter);
        // The ImageView check below shows the slot was filled with a local image ad.
        await("GG-3 shown", () -> counter.shown > 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.adv_plaque_layout).getVisibility());
        ViewGroup container = view.findViewById(R.id.adv_plaque_view);
        assertTrue(container.getChildAt(0) instanceof ImageView);
        // singleExposureNum > 0 in the slot table: the show goes to the ad server
        await("exposure report", () -> reported("report", "advId", "GG-3", "type", 0));
    }

    @Test
    public void sdkAd_ttBannerFillsSlot_showAndClickReported() throws Exception {
        Activity a = activity();
        AdvtisementBannerView view = banner(a, "GG-30", new Counter());
        ViewGroup container = view.findViewById(R.id.adv_plaque_view);
        await("TT banner added", () -> container.getChildCount() > 0);
        // The show must be both tracked under the SDK slot name and reported as type 0 for the
        // slot.
        await("TT show tracked", () -> reported("track", "slot", "ttsdk_read_banner", "ev", "show"));
        await("exposure report", () -> reported("report", "advId", "GG-30", "type", 0));

        // Clicking the first child of the container plays the user's tap on the SDK view. The
        // click is reported as type 1.
        container.getChildAt(0).performClick();
        await("click reported", () -> reported("report", "advId", "GG-30", "type", 1));
        await("TT click tracked", () -> reported("track", "slot", "ttsdk_read_banner", "ev", "click"));
        // a download ad (interaction type 4): the SDK fetches the app and the listener toasts it
        await("TT download finished", () -> "下载完成：头条推广 1".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void closeButton_closesGdtBanner() throws Exception {
        Counter counter = new Counter();
        AdvtisementBannerView view = banner(activity(), "GG-4", counter);
        View close = view.findViewById(R.id.adv_plaque_closed_view);
        await("close button shown", () -> close.getVisibility() == View.VISIBLE);
        ViewGroup container = view.findViewById(R.id.adv_plaque_view);
        assertTrue(container.getChildCount() > 0);

        // The close button hides the view, marks it closed and empties its container.
        close.performClick();
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(view.isClosed());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void slotWithoutAd_hidesBannerAndTellsListener() throws Exception {
        Counter counter = new Counter();
        AdvtisementBannerView view = banner(activity(), "GG-99", counter);
        // With no ad for the slot, onAdClose fires and onAdShow never does.
        await("hidden", () -> counter.closed > 0);
        assertEquals(0, counter.shown);
        assertEquals(View.GONE, view.findViewById(R.id.adv_plaque_layout).getVisibility());
    }

    @Test
    public void click_opensItsTarget() throws Exception {
        Activity a = activity();
        String page = StubServer.baseUrl() + "/ad/landing?sdk=LOCAL&slot=GG-3&n=1";
        // URL_WEB opens WebViewActivity, passing quoteUrl as the "url" extra.
        AdClickHandler.handleClick(a, localAd("GG-3", AdClickHandler.URL_WEB, page, 0), null);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));

        AdClickHandler.handleClick(a, localAd("GG-1", AdClickHandler.URL_BOOK, "10001", 0), null);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The book id is matched anywhere in the extras' text, not under a specific key.
        assertTrue(detail.getExtras().toString().contains("10001"));

        AdClickHandler.handleClick(a, localAd("GG-70", AdClickHandler.URL_APK, page, 0), null);
        // URL_APK starts AdvertisementService instead of an activity.
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(AdvertisementService.class.getName(), service.getComponent().getClassName());
        assertEquals(page, service.getStringExtra(AdvertisementService.EXTRA_URL));
    }

    @Test
    public void clickLimit_holdsPerUserAndDevice_untilTheDailyReset() throws Exception {
        Activity a = activity();
        // A maximum of 2 clicks that applies only because limitClick is set below.
        AdvertData ad = localAd("GG-3", AdClickHandler.URL_WEB, StubServer.baseUrl() + "/ad/landing", 2);
        ad.setLimitClick(true);
        // Counts click reports (type 1) for GG-3 with this test's adId 9001.
        LongSupplier clicks = () -> AdApi.reports().stream().filter(r -> "report".equals(r.optString("kind"))
                && "GG-3".equals(r.optString("advId")) && r.optInt("type") == 1 && r.optInt("adId") == 9001).count();
        // Reports from earlier tests are still on the server, so growth is measured from this
        // count.
        long before = clicks.getAsLong();
        for (int i = 0; i < 3; i++) {
            AdClickHandler.handleClick(a, ad, null);
        }
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(shadowOf(a).getNextStartedActivity());
        // The third click opens nothing and shows the ad_click_limit toast instead.
        assertNull("third click is over the limit", shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.ad_click_limit), ShadowToast.getTextOfLatestToast());
        await("clicks under the limit reported", () -> clicks.getAsLong() == before + 2);
        // A further 500 ms shows that no late report arrives for the rejected click.
        run(500);
        assertEquals("the click over the limit reports nothing", before + 2, clicks.getAsLong());

        // the records of an earlier day are cleared once
        EarnTaskManager.getInstance().setLastAdResetTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        // A reset stamp two days old makes resetDailyAdData clear the click records. It then moves
        // the stamp to now, which the last assertion checks within 60 s.
        AdvertManager.resetDailyAdData();
        AdClickHandler.handleClick(a, ad, null);
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertTrue(EarnTaskManager.getInstance().getLastAdResetTime() > System.currentTimeMillis() - 60000);
    }

    @Test
    public void apkDownload_serviceFetchesFromServer_andHandsFileToInstaller() throws Exception {
        String url = StubServer.baseUrl() + "/ad/apk/LOCAL_GG-70.apk";
        Robolectric.buildService(AdvertisementService.class,
                new Intent().putExtra(AdvertisementService.EXTRA_URL, url)).create().startCommand(0, 1);
        assertEquals("开始下载：LOCAL_GG-70.apk", ShadowToast.getTextOfLatestToast());
        await("download finished", () -> "下载完成：LOCAL_GG-70.apk".equals(ShadowToast.getTextOfLatestToast()));
        // The file is named from the URL's hashCode under APK_PATH_PREFIX.
        File apk = new File(GlobalConstants.APK_PATH_PREFIX + url.hashCode() + ".apk");
        assertTrue(apk.length() > 0);
        // After the download, the service starts a package-installer view intent on the
        // application context.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void apkDownload_missingFile_toastsFailure() throws Exception {
        String url = StubServer.baseUrl() + "/ad/nothing/here.apk";
        Robolectric.buildService(AdvertisementService.class,
                new Intent().putExtra(AdvertisementService.EXTRA_URL, url)).create().startCommand(0, 1);
        await("failure toast", () -> "下载失败：here.apk".equals(ShadowToast.getTextOfLatestToast()));
        // When the download fails, no install intent is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void apkDownload_answerWithoutLength_finishes() throws Exception {
        // A separate server on a free port (port 0) sends a response without a length. StubServer
        // is not used here.
        com.sun.net.httpserver.HttpServer chunked = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0); // no Content-Length: sent chunked
            ex.getResponseBody().write(new byte[3000]);
            ex.close();
        });
        chunked.start();
        try {
            String url = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/chunked.apk";
            Robolectric.buildService(AdvertisementService.class,
                    new Intent().putExtra(AdvertisementService.EXTRA_URL, url)).create().startCommand(0, 1);
            await("download finished", () -> "下载完成：chunked.apk".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void shieldedUser_getsNoAd() throws Exception {
        AccountData user = new AccountData();
        user.setId(77);
        // shieldAd 1 marks the user whose requests should get no ad.
        user.setShieldAd(1);
        GlobalApp.getInstance().setUser(user);
        // run(100) gives setUser time to take effect before the request.
        run(100);
        final List<AdvertData> got = new ArrayList<>();
        AdvertManager.requestAd("GG-3", got::add);
        // A wait of 1.5 s with nothing delivered shows the request was dropped.
        run(1500);
        assertTrue(got.isEmpty());

        user.setShieldAd(0);
        GlobalApp.getInstance().setUser(user);
        run(100);
        AdvertManager.requestAd("GG-3", got::add);
        await("answer for an unshielded user", () -> !got.isEmpty());
        assertTrue(got.get(0).isVisible());
        // For GG-3, the server's configuration gives a click limit of 3, turned on.
        assertEquals(3, got.get(0).getMaxClick());
        assertTrue(got.get(0).isLimitClick());
    }

    @Test
    public void readerPageAd_isCachedNotDispatched_andReplayedByShowAd() throws Exception {
        Events events = new Events();
        EventBusHub.getDefault().register(events);
        try {
            // The first call passes false. The test then polls with true until the GG-31 ad is
            // held.
            AdvertManager.getCachedAd(false);
            await("GG-31 cached", () -> AdvertManager.getCachedAd(true) != null);
            AdvertData cached = AdvertManager.getCachedAd(true);
            assertEquals(3, cached.getShowChapterCount());
            assertEquals(180, cached.getShowTime());
            // Caching alone posts nothing on the event bus.
            assertTrue(events.got.isEmpty());

            AdvertManager.showAd("GG-31");
            assertEquals(1, events.got.size());
            // showAd posts the very instance that was cached, not a fresh copy.
            assertSame(cached, events.got.get(0));
        } finally {
            EventBusHub.getDefault().unregister(events);
        }
    }

    @Test
    public void popup_showsOnce_thenWaitsItsInterval() throws Exception {
        Activity a = activity();
        View anchor = new View(a);
        a.setContentView(anchor);
        // A last-show time of 0 puts the interval long past, so the first show goes through.
        EarnTaskManager.getInstance().setLastShowTime("GG-54", 0);
        AdvertData ad = localAd("GG-54", AdClickHandler.URL_BOOK, "10002", 0);
        // showTime 24 is the interval the second show has to wait for.
        ad.setShowTime(24);
        final int[] shown = {0};
        AdCallback callback = countShown(shown);
        PopupAdController popup = new PopupAdController(a, anchor, "GG-54");
        popup.show(ad, callback);
        await("popup shown", () -> shown[0] == 1);

        // the once-a-day flag aside, the 24 h interval alone keeps it from showing again
        EarnTaskManager.getInstance().setDailyFlag("GG-54" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), true);
        popup.show(ad, callback);
        run(1000);
        assertEquals(1, shown[0]);
        popup.destroy();
    }

    @Test
    public void popup_imageAdAskedWhileAnInterstitialLoads_showsTheImageOnly() throws Exception {
        Activity a = activity();
        View anchor = new View(a);
        a.setContentView(anchor);
        AdvertData gdt = localAd("GG-53", 0, "", 0);
        // adType 4 with sdkId GDT makes the first show an SDK interstitial that loads
        // asynchronously.
        gdt.setAdType(4);
        gdt.setSdkId("GDT");
        final int[] shown = {0};
        AdCallback callback = countShown(shown);
        PopupAdController popup = new PopupAdController(a, anchor, "GG-53");
        popup.show(gdt, callback);
        // Asked while the interstitial is still loading, the image ad is the one shown. The count
        // stays at 1 after a further 500 ms.
        popup.show(localAd("GG-53", AdClickHandler.URL_BOOK, "10002", 0), callback);
        await("image popup shown", () -> shown[0] == 1);
        run(500);
        assertEquals(1, shown[0]);
        popup.destroy();
    }

    /** A popup callback that counts the shows in shown[0]. */
    private static AdCallback countShown(final int[] shown) {
        return new AdCallback() {
            public void onAdShown() { shown[0]++; }

            // Dismissals are ignored; only shows are counted.
            public void onAdDismissed() { }
        };
    }
}
