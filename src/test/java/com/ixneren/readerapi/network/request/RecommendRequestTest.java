/*
 * Robolectric tests that send RecommendRequest.getRecommendBooks to a StubServer started before
 * each test, then check what reaches the callback. Result records the data, the error and whether
 * the callback ran on the main looper. Its await polls while idling the main looper, so a callback
 * posted there can run on the test thread.
 */
package com.ixneren.readerapi.network.request;

import android.os.Looper;

import com.ixneren.readerapi.entity.RecommendBookBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendRequestTest {

    /** What a callback got: data, error, whether it ran on the main thread. */
    static class Result implements ResponseCallback<RecommendBookBean> {
        RecommendBookBean data;
        RequestDataException error;
        boolean onMain;
        boolean called;

        @Override
        public void onResponse(RecommendBookBean data, RequestDataException e) {
            this.data = data;
            this.error = e;
            // True only when the callback runs on the thread of the main looper, which the tests
            // require for both success and failure.
            this.onMain = Looper.myLooper() == Looper.getMainLooper();
            this.called = true;
        }

        /**
         * Polls at most 500 times at 20 ms, about 10 s; each round idles the main looper so that a
         * posted callback runs before called is checked.
         */
        Result await() throws InterruptedException {
            for (int i = 0; i < 500 && !called; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Fails with "no answer" if the callback never ran within the polling window.
            assertTrue("no answer", called);
            return this;
        }
    }

    @Before
    public void startServer() {
        StubServer.start();
    }

    @Test
    public void recommendedBooksArriveParsedOnTheMainThreadNewestFirst() throws Exception {
        Result first = new Result();
        // With -1 as the updatetime, all three books come back, and the first one is id 10003.
        RecommendRequest.getRecommendBooks(-1L, first);
        first.await();
        assertNull(first.error);
        assertTrue(first.onMain);
        assertEquals(0, first.data.getCode());
        assertEquals(3, first.data.getData().size());
        assertEquals("10003", first.data.getData().get(0).getBookId());
        assertTrue(first.data.getData().get(0).getBookImg().startsWith("http://127.0.0.1:18808/img/"));

        // Asking again with the answer's updatetime: nothing newer, the same updatetime back.
        Result again = new Result();
        // The updatetime from the first answer is sent back; the server has nothing newer, so the
        // list comes back empty and the updatetime is unchanged.
        RecommendRequest.getRecommendBooks(first.data.getUpdatetime(), again);
        again.await();
        assertEquals(0, again.data.getData().size());
        assertEquals(first.data.getUpdatetime(), again.data.getUpdatetime());
    }

    @Test
    public void serverErrorReachesTheCallbackAsRequestDataException() throws Exception {
        // This route throws, and the test expects the failure to reach the callback as a
        // RequestDataException mentioning HTTP 500, with null data, still on the main thread.
        StubServer.get("/cx/recommendBooks", req -> {
            throw new IllegalStateException("store down");
        });
        try {
            Result result = new Result();
            RecommendRequest.getRecommendBooks(-1L, result);
            result.await();
            assertNull(result.data);
            assertTrue(result.onMain);
            assertTrue(result.error.getMessage(), result.error.getMessage().contains("HTTP 500"));
        } finally {
            // Runs in finally so that the throwing route is removed even when an assertion fails.
            StubServer.resetRoutes();
        }
    }
}
