/*
 * Robolectric tests that drive the app's own ad paths against StubServer: banner slots filled from
 * AYang and TT API answers, dropping of expired AYang ads, a spread view, a feeds load, the TT
 * tracker chain, and ads handed to a web page through its JavaScript interface. The server's hit
 * log lasts across tests, so each test counts matching hits before it acts and then waits for that
 * count to grow. The main looper is advanced in 50 ms steps with short real sleeps between them,
 * which gives the network threads time to answer and post their results.
 */
package com.ixneren.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixneren.ads.ayang.AYangAdView;
import com.ixneren.ads.ayang.AYangSpreadView;
import com.ixneren.ads.ayang.AYangViewListener;
import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.ads.listener.AdLoadCallback;
import com.ixneren.ads.ttapi.TtApiAds;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.reader.ui.FeedsCallback;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.util.H5Android;
import com.ixneren.readerapi.db.CacheDatabase;
import com.mianfeia.book.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.AdApi;
import stubserver.OwnAdApi;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ad APIs the app asks itself: AYang (protobuf), TT API (JSON) and ads handed to web pages. */
@RunWith(RobolectricTestRunner.class)
public class OwnAdsTest {

    /**
     * Runs once for the whole class, so every test shares one server and its hit log.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Every test sees mounted external storage and starts with no ad records in the cache
        // database, so records stored by one test do not carry into the next.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CacheDatabase.getInstance().clearAdRecords();
    }

    /**
     * Polls up to 200 rounds of 50 ms looper time, about 10 s in total. The condition is checked
     * once more after the loop, so a condition met in the last round still passes, and a timeout
     * fails with the name given in what.
     */
    private static void await(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            run(50);
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    /**
     * Runs ms / 50 rounds using integer division, so anything under 50 ms runs nothing; run(1500)
     * is 30 rounds. idleFor only moves the looper clock, and the 15 ms real sleep in each round
     * lets background threads make progress.
     */
    private static void run(int ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(15);
        }
    }

    /**
     * A literal prefix match on each recorded request, so query parameters must appear in the same
     * order as in the log.
     */
    private static long hits(String prefix) {
        return OwnAdApi.hits().stream().filter(h -> h.startsWith(prefix)).count();
    }

    /**
     * Counts each onAdShow call; canShow always returns true, so the slot is never refused.
     */
    static class Counter implements AdLoadCallback {
        int shown;

        public void onAdShow() { shown++; }

        public void onAdClose() { }

        public boolean canShow() { return true; }
    }

    /** A banner slot showing its first configured ad, then asked for the ad after the one with id prevId. */
    private ViewGroup bannerThenNext(Activity a, String advId, int prevId) throws Exception {
        Counter counter = new Counter();
        // The slot id reaches the view through the adId attribute, as it would from a layout file.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adId, advId).build();
        AdvtisementBannerView view = new AdvtisementBannerView(a, attrs);
        view.setAdViewListener(counter);
        // Setting the view as content attaches it to the window before anything is awaited.
        a.setContentView(view);
        await(advId + " first ad", () -> counter.shown > 0);
        // Asks the manager for the ad that follows prevId, which replaces the first ad in the same
        // slot; prevId 42 is used for GG-4 and 32 for GG-3.
        AdvertManager.showAd(advId, prevId);
        // The plaque container is where the next ad is placed, so callers search it and not the
        // whole banner.
        return view.findViewById(R.id.adv_plaque_view);
    }

    /**
     * Looks only at direct children and returns the first AYangAdView, or null while none has been
     * added yet.
     */
    private static AYangAdView ayangView(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AYangAdView) return (AYangAdView) container.getChildAt(i);
        }
        return null;
    }

    @Test
    public void ayangBanner_filledFromProtobufAnswer_winNoticeAndClickSent() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Counted before the slot is built, so only a win notice sent during this test can pass
        // the later wait.
        long shows = hits("/ayang/track?ev=show&slot=ay_banner&n=1");
        ViewGroup container = bannerThenNext(a, "GG-4", 42);
        // Waits until the AYang view exists and also holds its single child, the image.
        await("AYang image", () -> ayangView(container) != null && ayangView(container).getChildCount() == 1);
        await("win notice", () -> hits("/ayang/track?ev=show&slot=ay_banner&n=1") > shows);
        AYangAdView view = ayangView(container);

        view.performClick();
        await("click tracker", () -> hits("/ayang/track?ev=click&slot=ay_banner&n=1") > 0);
        // A click is expected to send the click tracker and to start an ACTION_VIEW intent aimed
        // at the landing URL.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().contains("/ad/landing?sdk=AYANG&slot=ay_banner&n=1"));
    }

    @Test
    public void expiredAyangAds_areDropped() throws Exception {
        // A negative TTL means every AYang ad the server hands out has already expired; the
        // finally block puts back 1800 so later tests get live ads.
        OwnAdApi.ayangTtlSeconds = -60;
        try {
            Activity a = Robolectric.buildActivity(Activity.class).setup().get();
            run(1000); // answers that earlier tests' banners asked for before the TTL changed land first
            long shows = hits("/ayang/track?ev=show");
            // A baseline for the request count, so that seeing the request go out proves this slot
            // asked.
            long asked = hits("/ayang/api?slot=ay_banner");
            ViewGroup container = bannerThenNext(a, "GG-4", 42);
            await("AYang ad asked", () -> hits("/ayang/api?slot=ay_banner") > asked);
            // Once the request is seen, 1.5 s of looper time gives the answer room to arrive, so
            // an empty slot means the ad was dropped, not that it was never delivered.
            run(1500);
            AYangAdView view = ayangView(container);
            assertTrue(view == null || view.getChildCount() == 0);
            // No show tracker may fire for an expired ad.
            assertEquals(shows, hits("/ayang/track?ev=show"));
        } finally {
            OwnAdApi.ayangTtlSeconds = 1800;
        }
    }

    @Test
    public void ayangSpreadFromLayout_showsItsImage() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty attribute set; the slot id is given later through loadAd.
        AYangSpreadView view = new AYangSpreadView(a, Robolectric.buildAttributeSet().build());
        // A one-element array lets the anonymous listener store the bean it receives.
        final AyangInfoBean[] shown = {null};
        view.setViewListener(new AYangViewListener() {
            public void onAdShown(AyangInfoBean bean) { shown[0] = bean; }

            public void onAdFailed(String msg) { }

            public void onAdClicked(AyangInfoBean bean) { }

            public void onAdClose() { }
        });
        view.loadAd("GG-1");
        await("spread shown", () -> shown[0] != null);
        assertTrue(view.getChildAt(0) instanceof ImageView);
        view.release();
    }

    @Test
    public void ayangFeeds_keepTheirAdsAfterDelivery() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final List<List<Object>> got = new ArrayList<>();
        new AyangAdManager(a, "ay_money_feeds_ad").loadAds(new FeedsCallback() {
            public void onAdsLoaded(List<Object> ads) { got.add(ads); }

            public void onAdsEmpty() { }
        });
        await("feeds delivered", () -> !got.isEmpty());
        // Only the first delivery is checked, and it must hold 10 ads.
        assertEquals(10, got.get(0).size());
    }

    @Test
    public void ttApiBanner_filled_showAndClickTrackersWalked() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Counted before the slot exists, so earlier tests' hits on the same slot do not count.
        long shows = hits("/ttapi/track?ev=show&slot=tt_shelf_banner&n=2");
        ViewGroup container = bannerThenNext(a, "GG-3", 32);
        // the second tracker is sent only after the first answered code 20000
        await("TT image", () -> container.findViewById(R.id.banner_ad_image_view) != null);
        await("show trackers", () -> hits("/ttapi/track?ev=show&slot=tt_shelf_banner&n=2") > shows);
        View image = container.findViewById(R.id.banner_ad_image_view);
        // Taken after the show trackers so the click wait sees only this click.
        long clicks = hits("/ttapi/track?ev=click&slot=tt_shelf_banner&n=2");
        image.performClick();
        await("click trackers", () -> hits("/ttapi/track?ev=click&slot=tt_shelf_banner&n=2") > clicks);
    }

    @Test
    public void trackerChain_stopsOnAnAnswerThatIsNotOk() throws Exception {
        // The chain runs tracker a, then the landing page URL, then tracker b; the test expects
        // the walk to stop at the landing answer.
        String track = StubServer.baseUrl() + "/ttapi/track?slot=chain&ev=";
        TtApiAds.reportUrls(new ArrayList<>(Arrays.asList(track + "a", StubServer.baseUrl() + "/ad/landing", track + "b")));
        await("first tracker", () -> hits("/ttapi/track?ev=a&slot=chain") > 0);
        // b must stay unhit for a further 1.5 s of looper time after a was seen.
        run(1500);
        assertEquals(0, hits("/ttapi/track?ev=b&slot=chain"));
    }

    @Test
    public void pageAds_answeredToThePage_andAClickReachesTheSdkAd() throws Exception {
        Activity a = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", StubServer.baseUrl() + "/cx/share")).setup().get();
        WebView web = a.findViewById(R.id.inner_web_view);
        // Calls the object the page sees as stub directly, just as the page's script would.
        H5Android stub = (H5Android) shadowOf(web).getJavascriptInterface("stub");
        JSONObject ask = new JSONObject().put("adid", "GG-37").put("adClass", "detail").put("num", 2);
        // The request is a JSON message whose fun names the action and whose data holds the inner
        // request as a string: slot GG-37, class detail, 2 ads.
        stub.jsControlAds(new JSONObject().put("fun", "fetchAdsData").put("data", ask.toString()).toString());
        String prefix = "javascript:fetchAdsInNative(";
        // The answer comes back as a javascript: URL loaded into the WebView; String.valueOf
        // guards against null before anything has been loaded.
        await("page answered", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
        String url = shadowOf(web).getLastLoadedUrl();
        // Removes the prefix and the closing parenthesis, then wraps the call's argument in
        // brackets so JSONArray parses it. For javascript:fetchAdsInNative("{...}") this gives
        // ["{...}"], and getString(0) returns the answer text.
        String arg = new JSONArray("[" + url.substring(prefix.length(), url.length() - 1) + "]").getString(0);
        JSONObject answer = new JSONObject(arg);
        assertEquals("GG-37", answer.getString("advId"));
        JSONObject first = answer.getJSONArray("data").getJSONObject(0);
        assertEquals("GDT", first.getString("master"));

        // The click echoes the first ad's adsid and the answer's adId and id; optInt yields 0 when
        // a field is missing.
        JSONObject click = new JSONObject().put("adsid", first.get("adsid")).put("advId", "GG-37")
                .put("adId", answer.optInt("adId")).put("id", answer.optInt("id"));
        // A baseline count of GDT click reports, so the wait needs a new one.
        long before = AdApi.reports().stream().filter(r -> "GDT".equals(r.optString("sdk")) && "click".equals(r.optString("ev"))).count();
        stub.jsControlAds(new JSONObject().put("fun", "clickAdsData").put("data", click.toString()).toString());
        await("SDK ad clicked", () -> AdApi.reports().stream()
                .filter(r -> "GDT".equals(r.optString("sdk")) && "click".equals(r.optString("ev"))).count() > before);
    }
}
