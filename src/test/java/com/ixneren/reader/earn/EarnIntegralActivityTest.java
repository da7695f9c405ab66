/*
 * Robolectric tests of EarnIntegralActivity against StubServer, which is started and stopped
 * around every test. They cover the feeds tab, where server rows come first and ad rows are
 * appended later, a feeds fragment that is detached and then attached again, awards for an opened
 * page, for an app install and for a watched video, and the daily share reward. Each test locates
 * rows through the list's drawn children, checks their description text and corner mark, clicks
 * them, then waits for a toast and reads the user's point total from the server. The tall screen
 * qualifier lets every row be drawn at once, which the row helpers rely on.
 */
package com.ixneren.reader.earn;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.ui.EarnIntegralActivity;
import com.ixneren.reader.ui.SocialShareActivity;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.view.EarnIntegralVideoAdapter;
import com.mianfeia.book.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.ixneren.reader.earn.EarnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The earn screen against the stand-in server: feeds rows, their points, installs, video, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class EarnIntegralActivityTest {
    /**
     * Set by open or directly by a test; list is fetched again inside each wait because it may not
     * exist yet.
     */
    private EarnIntegralActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * tab is optional; without it the activity opens on its default tab.
     */
    private void open(String tab) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EarnIntegralActivity.class);
        if (tab != null) intent.putExtra("earn_integral_tab_value", tab);
        activity = Robolectric.buildActivity(EarnIntegralActivity.class, intent).setup().get();
        waitFor("rows", new Callable<Boolean>() {
            public Boolean call() {
                list = (ListView) activity.findViewById(R.id.earn_integral_list);
                // The wait needs at least one drawn child as well as an adapter item, because the
                // row helpers read drawn views.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= 1 && list.getChildCount() > 0;
            }
        });
    }

    /** App names of the feeds' own rows, in list order. */
    private List<String> rowNames() {
        // Items of any other type, such as ad rows, are skipped.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof EarnIntegralDataInfo) names.add(((EarnIntegralDataInfo) item).getAppName());
        }
        return names;
    }

    /** The drawn row of the entry named appName. */
    private View row(String appName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Drawn child i shows adapter position getFirstVisiblePosition() + i, so only drawn
            // rows can be found, and the test fails on any other.
            Object item = list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            if (item instanceof EarnIntegralDataInfo && appName.equals(((EarnIntegralDataInfo) item).getAppName())) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + appName);
        // Never reached, since fail throws; the return only satisfies the compiler.
        return null;
    }

    private String desc(String appName) {
        return ((TextView) row(appName).findViewById(R.id.earn_feeds_desc_text)).getText().toString();
    }

    private boolean marked(String appName) {
        return row(appName).findViewById(R.id.earn_feeds_corner_mark).getVisibility() == View.VISIBLE;
    }

    private void click(String appName) {
        // Clicks the inner earn_feeds_view, which carries the row's click handling, not the row
        // itself.
        row(appName).findViewById(R.id.earn_feeds_view).performClick();
    }

    @Test
    public void feedsTabShowsTheServerRowsWithTheirPoints() throws Exception {
        open(null);
        LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.earn_integral_tabs);
        assertEquals("做任务", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("看视频", ((TextView) tabs.getChildAt(1)).getText().toString());
        // With no tab extra the first tab is the selected one.
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals(Arrays.asList("书城活动", "天气小助手", "新书推荐"), rowNames());
        assertEquals("点击得5积分 浏览活动页", desc("书城活动"));
        assertEquals("安装得50积分 下载安装天气小助手", desc("天气小助手"));
        // The corner mark stays hidden until a row has earned.
        assertFalse(marked("书城活动"));
        // Ad rows arrive after the server rows, so the test waits for more than the three server
        // entries.
        waitFor("ad rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 3;
            }
        });
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof AyangInfoBean ? ((AyangInfoBean) item).getTitle() : ((EarnIntegralDataInfo) item).getAppName());
        }
        // The three server rows are followed by five AYang rows titled with the odd numbers 1 to
        // 9.
        assertEquals(Arrays.asList("书城活动", "天气小助手", "新书推荐", "阿杨推荐1", "阿杨推荐3", "阿杨推荐5", "阿杨推荐7", "阿杨推荐9"), rows);
    }

    @Test
    public void feedsViewDestroyedBeforeItsFirstLoadLoadsWhenMadeAgain() throws Exception {
        // Built without open, so no tab extra is set and there is no wait for rows.
        activity = Robolectric.buildActivity(EarnIntegralActivity.class).setup().get();
        final FragmentManager fm = activity.getSupportFragmentManager();
        waitFor("feeds view", new Callable<Boolean>() {
            public Boolean call() {
                return fm.findFragmentByTag("earn_tab_0") != null && fm.findFragmentByTag("earn_tab_0").getView() != null;
            }
        });
        Fragment feeds = fm.findFragmentByTag("earn_tab_0");
        // commitNow detaches synchronously, removing the fragment's view while it may still be
        // loading.
        fm.beginTransaction().detach(feeds).commitNow();
        // A second of looper time lets any pending work for the detached view run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fm.beginTransaction().attach(feeds).commitNow();
        // After the view is made again it must load on its own, reaching at least the three server
        // rows.
        waitFor("rows", new Callable<Boolean>() {
            public Boolean call() {
                list = (ListView) activity.findViewById(R.id.earn_integral_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= 3;
            }
        });
    }

    @Test
    public void openedPageEarnsOnceAndItsRowMovesLast() throws Exception {
        open(null);
        click("书城活动");
        // The award toast comes first; the page opens with a URL for entry id 101.
        waitForToast(str(R.string.txt_earn_integral_success));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/cx/earn/page?id=101"));
        // Polls until the row has moved to third place and shows its mark, since the list is
        // relaid after the award.
        waitFor("relaid", new Callable<Boolean>() {
            public Boolean call() {
                return rowNames().get(2).equals("书城活动") && marked("书城活动");
            }
        });
        assertEquals(Arrays.asList("天气小助手", "新书推荐", "书城活动"), rowNames());
        // Once earned, the description loses its points prefix and keeps only the task text.
        assertEquals("浏览活动页", desc("书城活动"));
        assertEquals(5, serverPoints());
    }

    private void installWeather() throws Exception {
        click("天气小助手");
        // The download toast is expected right after the click, before any waiting.
        assertEquals(str(R.string.txt_app_downing), ShadowToast.getTextOfLatestToast());
        install("com.example.weather");
    }

    @Test
    public void installBroadcastAwardsOnceAndRefreshesTheRow() throws Exception {
        open(null);
        installWeather();
        waitForToast(str(R.string.txt_earn_integral_success));
        waitFor("row done", new Callable<Boolean>() {
            public Boolean call() {
                return marked("天气小助手");
            }
        });
        assertEquals("下载安装天气小助手", desc("天气小助手"));
        assertEquals(50, serverPoints());
        // Records the toast count, then sends a second install broadcast; 20 settles give it 1 s
        // of looper time, and neither the count nor the 50 points may change.
        int toasts = ShadowToast.shownToastCount();
        install("com.example.weather");
        for (int i = 0; i < 20; i++) settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(50, serverPoints());
    }

    @Test
    public void secondInstallOfTheSamePackageAwardsAgain() throws Exception {
        open(null);
        installWeather();
        waitForToast(str(R.string.txt_earn_integral_success));
        // Removes the package and redraws the rows so the entry no longer counts as installed
        // before it is installed again.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.weather");
        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        for (int i = 0; i < 5; i++) settle();
        installWeather();
        // The second install shows the again toast, and the server total still reads 50.
        waitForToast(str(R.string.txt_earn_integral_again));
        assertEquals(50, serverPoints());
    }

    @Test
    public void videoTabRewardsAVideoWatchedToTheEnd() throws Exception {
        open("看视频");
        assertTrue(list.getAdapter() instanceof EarnIntegralVideoAdapter);
        View row = list.getChildAt(0);
        assertEquals("看视频得10积分 完整看完一段视频", ((TextView) row.findViewById(R.id.earn_video_desc_text)).getText().toString());
        row.findViewById(R.id.earn_video_view).performClick();
        // On a non-Wi-Fi network a confirm dialog appears first; its yes button lets the video go
        // ahead.
        if (str(R.string.txt_network_notwifi).equals(ShadowToast.getTextOfLatestToast())) {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.btn_yes).performClick();
        }
        waitForToast(str(R.string.txt_earn_integral_success));
        assertEquals(10, serverPoints());
    }

    @Test
    public void sharingEarnsPointsOnceADay() throws Exception {
        // Two separate share activities each report a WeChat result: the first shows the success
        // toast, the second the again toast, and the total ends at 20.
        Robolectric.buildActivity(SocialShareActivity.class).setup().get().onResult(SHARE_MEDIA.WEIXIN);
        waitForToast(str(R.string.txt_earn_integral_success));
        Robolectric.buildActivity(SocialShareActivity.class).setup().get().onResult(SHARE_MEDIA.WEIXIN);
        waitForToast(str(R.string.txt_earn_integral_again));
        assertEquals(20, serverPoints());
    }
}
