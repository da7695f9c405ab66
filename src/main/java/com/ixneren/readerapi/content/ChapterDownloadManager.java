/*
 * A started service that queues book download jobs on one worker thread, so books download one at
 * a time in arrival order. A static map of DownloadState entries marks each queued or running
 * book, rejects a second request for it, and answers getDownloadState. The worker advances each
 * book's state, reports through MessageCenter, and then rewrites the stored book's chapter range
 * and update count. A counter of unfinished jobs, changed only on the main thread, stops the
 * service when it reaches zero.
 */
package com.ixneren.readerapi.content;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ixneren.reader.util.MessageCenter;
import com.ixneren.reader.util.VolumeManager;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.db.ShelfBookDao;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.Logger;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads books' chapters into their folders (ContentPaths.getChapterFile), one book after the
 * other. Started with EXTRA_ACTION = ACTION_DOWNLOAD and EXTRA_TASK = a DownloadTask; a task
 * without chapters takes the book's whole catalogue. Chapters already on disk are kept. The
 * shelf hears MessageCenter MSG_DOWNLOAD_START / _PROGRESS / _FINISH (obj = book id) and
 * MSG_BOOK_UPDATED (obj = the stored ShelfBook with its chapter range and new-chapter count);
 * getDownloadState gives a running book's progress.
 */
public class ChapterDownloadManager extends Service {
    private static final String TAG = "ChapterDownloadManager";
    public static final String EXTRA_ACTION = "download_action";
    public static final String EXTRA_TASK = "download_task";
    public static final int ACTION_DOWNLOAD = 3127;
    public static final int MSG_DOWNLOAD_START = 515;
    public static final int MSG_DOWNLOAD_PROGRESS = 516;
    public static final int MSG_DOWNLOAD_FINISH = 517;
    public static final int MSG_BOOK_UPDATED = 1296;

    /**
     * The map is static, so getDownloadState works without the service instance. It is concurrent
     * because the main thread writes it, the worker updates and removes entries, and screens read
     * it.
     */
    private static final Map<String, DownloadState> states = new ConcurrentHashMap<>();
    private ExecutorService worker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts accepted jobs that have not finished. It changes only on the main thread, in
     * onStartCommand and in the posted decrement, so it needs no lock.
     */
    private int pending;

    /** Progress of a book being downloaded or waiting for its turn; null otherwise. */
    public static DownloadState getDownloadState(String bookId) {
        return bookId == null ? null : states.get(bookId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the Service lifecycle calls onCreate before any onStartCommand that
        // uses the worker.
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final DownloadTask task = intent == null ? null : (DownloadTask) intent.getSerializableExtra(EXTRA_TASK);
        // A book already present in states is ignored, so the same book is never queued twice.
        if (intent != null && intent.getIntExtra(EXTRA_ACTION, 0) == ACTION_DOWNLOAD && task != null
                && !TextUtils.isEmpty(task.getBookId()) && !states.containsKey(task.getBookId())) {
            // max starts at the requested chapter count, which is 0 for a whole-catalogue task
            // until download sets the real count.
            states.put(task.getBookId(), new DownloadState(task.getBookId(), task.getNeedDownloadChapters().size()));
            pending++;
            send(MSG_DOWNLOAD_START, task.getBookId());
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(task);
                    } finally {
                        states.remove(task.getBookId());
                        send(MSG_DOWNLOAD_FINISH, task.getBookId());
                        // The decrement is posted to the main thread because pending is changed
                        // only there.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (--pending == 0) {
                                    stopSelf();
                                }
                            }
                        });
                    }
                }
            });
        } else if (pending == 0) {
            // A start request that is rejected or malformed stops the service only when no job is
            // pending. Passing startId means a newer start request keeps the service alive.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void download(DownloadTask task) {
        String bookId = task.getBookId();
        List<Chapter> chapters = task.getNeedDownloadChapters();
        // An empty list means the whole catalogue, which getVolumes fetches here on the worker. A
        // null catalogue gives no chapters, and updateShelfBook then does nothing.
        if (chapters.isEmpty()) {
            chapters = VolumeManager.allChapters(VolumeManager.getInstance().getVolumes(bookId));
        }
        // The entry is present here because it is added before execute and removed only after
        // download returns.
        DownloadState state = states.get(bookId);
        state.setMax(chapters.size());
        int failed = 0;
        for (Chapter chapter : chapters) {
            if (!downloadChapter(bookId, chapter.getId())) {
                failed++;
            }
            // Progress counts failed chapters too, so it reaches max regardless. For example, 10
            // chapters with 3 failures ends at 10 of 10, and the log reports 3 not downloaded.
            state.setProgress(state.getProgress() + 1);
            send(MSG_DOWNLOAD_PROGRESS, bookId);
        }
        Logger.log(this, "book " + bookId + ": " + chapters.size() + " chapters, " + failed + " not downloaded");
        updateShelfBook(bookId, chapters);
    }

    /**
     * Fetches one chapter's text into its file unless it is there already; false when the server
     * gives no text (unreachable, unknown or a charged chapter).
     */
    public static boolean downloadChapter(String bookId, String chapterId) {
        File file = ContentPaths.getChapterFile(bookId, chapterId);
        // An existing file counts as done without any request, so running a task again fetches
        // only the missing chapters.
        if (file.exists()) {
            return true;
        }
        try {
            String json = VolumeManager.httpGet(UrlManager.getMainUrl() + "/cx/chapterContent?bookid="
                    + URLEncoder.encode(bookId, "UTF-8") + "&chapterid=" + URLEncoder.encode(chapterId, "UTF-8"));
            JSONObject root = new JSONObject(json);
            // No file is written on failure, so a later run tries this chapter again.
            if (!"SUCCESS".equals(root.optString("code"))) {
                return false;
            }
            // A missing data object or content field throws, which is caught below and returns
            // false.
            VolumeManager.writeFile(file, root.getJSONObject("data").getString("content"));
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "chapter " + bookId + "/" + chapterId + " failed: " + e);
            return false;
        }
    }

    /**
     * A stored book takes the catalogue's first and last chapter; chapters after its previous
     * last one count as updated.
     */
    private void updateShelfBook(String bookId, List<Chapter> chapters) {
        ShelfBookDao dao = CacheDatabase.getShelfBookDao();
        ShelfBook book = dao.getBook(bookId);
        // Only a book already stored in the database is changed. Books that are not stored get no
        // MSG_BOOK_UPDATED.
        if (book == null || chapters.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Chapter chapter : chapters) {
            ids.add(chapter.getId());
        }
        // For example, with ids [a,b,c,d,e] and a stored last chapter c at index 2, the count
        // grows by 5-1-2 = 2, for d and e.
        int last = ids.indexOf(book.getLastChapter());
        // If the old last chapter is null or not in the list, the count stays unchanged, but the
        // range is still rewritten.
        if (last >= 0) {
            book.setUpdateCount(book.getUpdateCount() + ids.size() - 1 - last);
        }
        book.setFirstChapter(ids.get(0));
        book.setLastChapter(ids.get(ids.size() - 1));
        // updateBook leaves the book's on-shelf flag as it was.
        dao.updateBook(book);
        send(MSG_BOOK_UPDATED, book);
    }

    private static void send(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        // MessageCenter sends each handler its own copy, so this one message reaches all of them.
        MessageCenter.send(msg);
    }

    @Override
    public void onDestroy() {
        // Interrupts the running job and drops the queued ones.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only by starting it; binding returns no interface.
        return null;
    }
}
