/*
 * Robolectric tests open WebViewActivity on a page of the local stub server and call the H5Android
 * object registered as the "stub" JavaScript interface with JSON strings, as a page would. Before
 * each test the shelf_book table is emptied, a fresh activity loads PAGE, and the queues of
 * started activities and services are drained, so each assertion sees only what the test itself
 * caused. Effects are read from shadow queues, toasts, the WebView's last loaded URL (which also
 * records javascript: callbacks), the shelf database and DataCache.
 */
package com.ixneren.reader.ui.util;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.monthly.MonthlyActivity;
import com.ixneren.reader.ui.BookDetailActivity;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.utils.DataCache;
import com.mianfeia.book.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web page screen and the window.stub bridge, called as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class H5AndroidTest {
    /**
     * The page each test's activity opens; later assertions also compare against it to show
     * nothing else was loaded.
     */
    private static final String PAGE = StubServer.baseUrl() + "/cx/share";
    private Application app;
    private WebViewActivity activity;
    private WebView web;
    private H5Android stub;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Emptied before the activity is built so shelf checks and the grouped-book case start
        // from no books.
        CacheDatabase.getInstance().getWritableDatabase().execSQL("DELETE FROM shelf_book");
        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("url", PAGE)).setup().get();
        settle();
        web = (WebView) activity.findViewById(R.id.inner_web_view);
        // Null if no interface is registered under "stub"; pageLoadsShowsErrorAndRetries asserts
        // it is present.
        stub = (H5Android) shadowOf(web).getJavascriptInterface("stub");
        // Discards whatever activity creation started, so later nextService and
        // getNextStartedActivity calls do not pick up setup leftovers.
        drain();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            settle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out: " + what);
    }

    /**
     * Each getNextStartedActivity or getNextStartedService call removes one entry, so the empty
     * loop bodies pop until the queues are empty.
     */
    private void drain() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /**
     * Services of other classes are popped and discarded while searching, so a later call cannot
     * see them. Returns null once the queue is empty.
     */
    private Intent nextService(Class<?> cls) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void pageLoadsShowsErrorAndRetries() {
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertNotNull(stub);
        EmptyView error = (EmptyView) activity.findViewById(R.id.error_view);
        assertEquals(View.GONE, error.getVisibility());

        // A host lookup error shows the error view; clicking it hides the view again and triggers
        // exactly one reload.
        shadow.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        assertEquals(View.VISIBLE, error.getVisibility());

        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadow.getReloadInvocations());

        // a download link goes to the download service and closes the page
        String apk = StubServer.baseUrl() + "/download/com.demo.app.apk";
        // An APK download is passed to AdvertisementService under the "Down_App_Action" extra, and
        // the screen finishes.
        shadow.getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 10);
        assertEquals(apk, nextService(AdvertisementService.class).getStringExtra("Down_App_Action"));
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void linksRouteToTheirScreens() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the URL itself: book detail and VIP links open their
        // screens, and a tel: link becomes an ACTION_VIEW intent carrying the same data.
        assertTrue(client.shouldOverrideUrlLoading(web, StubServer.baseUrl() + "/cx/bookDetail?bookid=10003"));
        assertEquals(BookDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(web, StubServer.baseUrl() + "/cx/vip/myVip"));
        assertEquals(MonthlyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // a page of this server loads in place; another site's goes to the system, away from the bridge
        assertFalse(client.shouldOverrideUrlLoading(web, StubServer.baseUrl() + "/cx/share?p=2"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/page"));
        assertEquals("https://example.com/page", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void probationReadOpensTheReaderAtTheChapter() {
        // The reader must receive a ReadIntent under "ChapterIntent" carrying the page's chapter
        // id and book id.
        stub.jsProbationRead("{\"bookId\":\"10001\",\"bookName\":\"青石巷的灯\",\"author\":\"林晚舟\",\"chapterId\":\"1000102\"}");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), next.getComponent().getClassName());
        ReadIntent read = (ReadIntent) next.getSerializableExtra("ChapterIntent");
        assertEquals("1000102", read.getChapterId());
        assertEquals("10001", read.getShelfBook().getBookId());
    }

    @Test
    public void addShelfAddsTheBookOrTakesItOutOfItsGroup() {
        stub.jsAddShelf("{\"bookId\":\"10002\",\"bookName\":\"星河尽头的信\",\"author\":\"周远山\"}");
        settle();
        assertTrue(ShelfBookManager.getInstance().isInShelf("10002"));
        assertEquals(app.getString(R.string.txt_added_bookshelf, "星河尽头的信"), ShadowToast.getTextOfLatestToast());

        ShelfBook grouped = new ShelfBook();
        grouped.setBookId("10005");
        grouped.setBookName("月下小食堂");
        grouped.setAuthorName("苏见月");
        grouped.setGroupId("g1");
        // The book is put on the shelf in group g1 first; adding it again through the bridge must
        // clear its group id to "".
        ShelfBookManager.getInstance().addBook(grouped);
        stub.jsAddShelf("{\"bookId\":\"10005\",\"bookName\":\"月下小食堂\",\"author\":\"苏见月\"}");
        settle();
        assertEquals("", CacheDatabase.getShelfBookDao().getBook("10005").getGroupId());
    }

    @Test
    public void downLoadPutsTheBookOnTheShelfAndStartsItsDownload() throws Exception {
        // The chapter download service starts only after asynchronous work, so the test polls for
        // it. Its action extra must be 3127, and the book must be on the shelf.
        stub.jsDownLoad("{\"bookId\":\"10004\",\"bookName\":\"雨落长安\",\"author\":\"苏见月\",\"isShow\":1}");
        final Intent[] started = new Intent[1];
        waitFor("chapter download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = nextService(ChapterDownloadManager.class);
                return started[0] != null;
            }
        });
        assertEquals(3127, started[0].getIntExtra(ChapterDownloadManager.EXTRA_ACTION, 0));
        assertTrue(ShelfBookManager.getInstance().isInShelf("10004"));
    }

    @Test
    public void createNewWebActivityOpensThePageInANewScreen() {
        // The relative URL is resolved against the stub server and a query string is appended,
        // hence the prefix check that ends in "?". The started page must then load exactly that
        // URL.
        stub.jsCreateNewWebActivity("{\"type\":1,\"url\":\"/cx/integralShop\",\"showAd\":0}");
        settle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartNewWebActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("url");
        assertTrue(url, url.startsWith(StubServer.baseUrl() + "/cx/integralShop?"));
        assertEquals(1, next.getIntExtra("web_refresh_flag", 0));

        StartNewWebActivity page = Robolectric.buildActivity(StartNewWebActivity.class, next).setup().get();
        settle();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.inner_web_view)).getLastLoadedUrl());
    }

    @Test
    public void isInstalledAnswersThePageCallback() {
        install("com.demo.installed");
        // The callback puts 1 for an installed package and 0 for a missing one. index keeps its
        // JSON type (2 stays bare, "x" stays quoted), while integral is written bare in both cases
        // ("30" becomes 30, 5 stays 5).
        stub.jsIsInstalled("{\"packname\":\"com.demo.installed\",\"index\":2,\"integral\":\"30\"}");
        settle();
        assertEquals("javascript:jsIsInstalled_callBack(1,2,30)", shadowOf(web).getLastLoadedUrl());

        stub.jsIsInstalled("{\"packname\":\"com.demo.absent\",\"index\":\"x\",\"integral\":5}");
        settle();
        assertEquals("javascript:jsIsInstalled_callBack(0,\"x\",5)", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadApkStartsTheDownloadAndKeepsOneLogPerPackage() {
        String apk = StubServer.baseUrl() + "/download/com.demo.app.apk";
        String params = "{\"earnId\":7,\"packname\":\"com.demo.app\",\"type\":1,\"adtype\":%d,\"downurl\":\"" + apk + "\",\"time\":\"t1\"}";
        // The format fills adtype; the first call, with adtype 2, must start the download service
        // and show the downloading toast.
        stub.jsDownloadApk(String.format(params, 2));
        assertEquals(apk, nextService(AdvertisementService.class).getStringExtra("Down_App_Action"));
        assertEquals(app.getString(R.string.txt_app_downing), ShadowToast.getTextOfLatestToast());

        // A second call for the same package and time "t1" must not add a second log entry under
        // "t1_temp", and "earn_integral_data_key" must hold "t1".
        stub.jsDownloadApk(String.format(params, 3));
        List<EarnLogBean> logs = (List<EarnLogBean>) DataCache.get(app).getAsObject("t1_temp");
        assertEquals(1, logs.size());
        assertEquals("com.demo.app", logs.get(0).getEarnApkName());
        assertEquals("t1", DataCache.get(app).getAsString("earn_integral_data_key"));
    }

    @Test
    public void closeDialogReadsTheHeightThePageSends_type4OutsideItsPageOnlyCloses() {
        stub.jsCommonShowDialog("{\"type\":1,\"url\":\"/cx/share\",\"height\":0.5}");
        settle();
        // The close call sends its size under the key "heihgt", and the open dialog's window
        // height becomes that value in dp converted to pixels: 300 at density 1.5 gives 450,
        // truncated by the int cast.
        stub.jsCommonCloseDialog("{\"type\":2,\"url\":\"/cx/integralShop\",\"heihgt\":300}");
        settle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int expected = (int) (300 * app.getResources().getDisplayMetrics().density);
        assertEquals(expected, dialog.getWindow().getAttributes().height);

        // type 4 loads in place only on a StartNewWebActivity page; elsewhere it just closes
        stub.jsCommonCloseDialog("{\"type\":4,\"url\":\"/cx/integralShop\"}");
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }
}
