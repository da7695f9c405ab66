/*
 * Drives the make-money page of FrameActivity through Robolectric against StubServer, reading rows
 * by binding fresh holders from the page's EarnIntegralAdapter. setUp starts the server and the
 * activity, then waits until the page's list holds at least six rows. Each test clicks rows, then
 * waits for toasts or button text. It checks the row's progress text, the local task progress in
 * EarnMoneyUtil.EarnRecordHelper and the point total the server reports. row, text and button find
 * a row by its title view and read its TextViews. reload asks the page to reload and waits for its
 * refresh indicator to go off. The server is stopped after each test.
 */
package com.ixneren.reader.earn;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixneren.live.LiveActivity;
import com.ixneren.reader.index.adapter.EarnIntegralAdapter;
import com.ixneren.reader.index.fragment.MakeMoneyFragment;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.util.EarnMoneyUtil;
import com.mianfeia.book.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.ixneren.reader.earn.EarnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's make-money page: time tasks taken and collected, install-and-open entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class MakeMoneyTaskTest {
    /**
     * All three are set inside setUp's wait and are then read by every helper and test.
     */
    private FrameActivity frame;
    private MakeMoneyFragment page;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        frame = Robolectric.buildActivity(FrameActivity.class, FrameActivity.instance(RuntimeEnvironment.getApplication(), 3)).setup().get();
        // Each poll rescans the fragment manager, because right after setup() the page may not
        // have a view yet. The wait ends only when the adapter holds six or more rows, so the
        // titles the tests look up are already bound.
        waitFor("make-money rows", new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : frame.getSupportFragmentManager().getFragments()) {
                    if (f instanceof MakeMoneyFragment && f.getView() != null) page = (MakeMoneyFragment) f;
                }
                if (page == null) return false;
                list = (RecyclerView) page.getView().findViewById(R.id.make_money_list_view);
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= 6;
            }
        });
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The row titled title, bound afresh. */
    private RecyclerView.ViewHolder row(String title) {
        // A new holder is created and bound for each position instead of reading on-screen
        // children. Rows outside the visible area are found too, and each read sees the adapter's
        // current data.
        EarnIntegralAdapter adapter = (EarnIntegralAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (title.equals(text(holder, R.id.earn_dl_view_title))) return holder;
        }
        // fail throws, so the null return only satisfies the compiler.
        fail("no row " + title);
        return null;
    }

    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private String button(String title) {
        return text(row(title), R.id.earn_dl_view_btn);
    }

    private void reload() throws Exception {
        // The wait ends on the first poll where isRefreshing is false. If reload did not turn the
        // indicator on, the wait would pass at once, before the new data arrives.
        page.reload();
        waitFor("reloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !((android.support.v4.widget.SwipeRefreshLayout) page.getView().findViewById(R.id.make_money_refresh_layout)).isRefreshing();
            }
        });
    }

    @Test
    public void readTaskIsTakenFilledByReadingAndCollected() throws Exception {
        // The row moves from the take-task label to the in-progress label with 0/30. After
        // addRecord(30, 2) and a reload it shows the collect label with 30/30. Collecting adds 30
        // server points and resets getTaskProgress(2) to 0, and a further reload shows the
        // finished label.
        assertEquals(str(R.string.txt_get_task), button("阅读30分钟"));
        row("阅读30分钟").itemView.performClick();
        waitForToast(str(R.string.txt_task_get));
        assertEquals(str(R.string.txt_tasking), button("阅读30分钟"));
        assertEquals("0/30", text(row("阅读30分钟"), R.id.txt_time_task_long));

        EarnMoneyUtil.EarnRecordHelper.addRecord(30, 2);
        reload();
        assertEquals(str(R.string.txt_get_reward), button("阅读30分钟"));
        assertEquals("30/30", text(row("阅读30分钟"), R.id.txt_time_task_long));
        row("阅读30分钟").itemView.performClick();
        waitForToast(str(R.string.txt_earn_integral_success));
        assertEquals(30, serverPoints());
        assertEquals(0, EarnMoneyUtil.EarnRecordHelper.getTaskProgress(2));

        reload();
        assertEquals(str(R.string.txt_task_finished), button("阅读30分钟"));
    }

    @Test
    public void liveTaskCountsTheMinutesSpentOnLivePages() throws Exception {
        // There are two visits to the live room, each idling the main looper for 150 seconds. That
        // is 300 seconds, or 5 minutes, in all, which the row reports as 5/10 after a reload.
        row("看直播10分钟").itemView.performClick();
        waitForToast(str(R.string.txt_task_get));
        Intent room = new Intent(frame, LiveActivity.class).putExtra(LiveActivity.EXTRA_URL, StubServer.baseUrl() + "/cx/live/room?roomid=10001");
        for (int visit = 0; visit < 2; visit++) {
            ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, room).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
            live.pause().stop().destroy();
        }
        reload();
        assertEquals("5/10", text(row("看直播10分钟"), R.id.txt_time_task_long));
    }

    @Test
    public void readingWithoutATakenTaskCountsNothing() throws Exception {
        // The same record that fills the taken task in the reading test leaves getTaskProgress(2)
        // at 0 when no task was taken first; setUp takes none.
        EarnMoneyUtil.EarnRecordHelper.addRecord(30, 2);
        assertEquals(0, EarnMoneyUtil.EarnRecordHelper.getTaskProgress(2));
    }

    @Test
    public void installedThenOpenedAppEarnsBothStepsAndReinstallOnlyAgain() throws Exception {
        // Installing after the click earns the 50 points shown on the button, and the row then
        // switches to the open label with +20. Opening adds those 20, for 70 in all. Installing
        // the same package again shows a different toast and leaves the total at 70.
        assertEquals(str(R.string.txt_down_install), button("记事本"));
        assertEquals("+50积分", text(row("记事本"), R.id.earn_dl_view_btn_desc));
        row("记事本").itemView.performClick();
        install("com.example.notes");
        waitForToast(str(R.string.txt_earn_integral_success));
        waitFor("open button", new Callable<Boolean>() {
            public Boolean call() {
                return str(R.string.txt_open).equals(button("记事本"));
            }
        });
        assertEquals("+20积分", text(row("记事本"), R.id.earn_dl_view_btn_desc));
        assertEquals(50, serverPoints());

        row("记事本").itemView.performClick();
        waitFor("open task done", new Callable<Boolean>() {
            public Boolean call() {
                return str(R.string.txt_task_finished).equals(button("记事本"));
            }
        });
        assertEquals(70, serverPoints());

        install("com.example.notes");
        waitForToast(str(R.string.txt_earn_integral_again));
        assertEquals(70, serverPoints());
    }
}
