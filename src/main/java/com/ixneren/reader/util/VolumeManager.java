/*
 * Fetches a book's catalogue over HTTP and parses it into volumes whose chapters are linked each
 * to the next across volume boundaries. Each successfully parsed catalogue is kept per book in
 * memory, and its raw reply is written to the book folder for later offline reads. getVolumes does
 * all of this on the calling thread, while loadVolumes runs it on a single worker thread and hands
 * the result back on the main thread. The static helpers httpGet, writeFile and allChapters are
 * also used by the chapter downloader.
 */
package com.ixneren.reader.util;

import android.os.Handler;
import android.os.Looper;

import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.content.ContentPaths;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A book's catalogue (volumes with their chapters) from the server's chapter list. It is kept in
 * memory and in the book folder (BOOK_PATH/bookId/catalog.json), which serves when the server
 * can't be reached. getVolumes blocks (worker threads); loadVolumes answers on the main thread.
 */
public class VolumeManager {
    private static final String TAG = "VolumeManager";
    private static VolumeManager instance;
    /**
     * Holds only non-null catalogues, because remember skips null. Every access locks on the map
     * itself, since getVolumes may run on any thread.
     */
    private final Map<String, List<Volume>> volumes = new HashMap<>();
    /**
     * There is a single thread, so loadVolumes requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface VolumeCallback {
        /** volumes is null when neither the server nor the book folder had the catalogue. */
        void onVolumesLoaded(String bookId, List<Volume> volumes);
    }

    /**
     * The method is synchronized so that two threads asking at once cannot each create their own
     * instance and cache.
     */
    public static synchronized VolumeManager getInstance() {
        if (instance == null) {
            instance = new VolumeManager();
        }
        return instance;
    }

    public List<Volume> getVolumes(String bookId) {
        // The lock covers only the cache lookup, not the network call, so a slow fetch does not
        // block other books. Two threads asking for an uncached book at the same time both fetch
        // it, and the later result replaces the earlier one.
        synchronized (volumes) {
            if (volumes.containsKey(bookId)) {
                return volumes.get(bookId);
            }
        }
        File file = new File(ContentPaths.getBookDir(bookId), GlobalConstants.CATALOG_FILE_NAME);
        String json = null;
        try {
            // Any exception here, such as a failed connection, a non-200 status or malformed JSON,
            // skips to the book-folder fallback below.
            json = httpGet(UrlManager.getMainUrl() + "/cx/bookChapters?bookid=" + URLEncoder.encode(bookId, "UTF-8"));
            List<Volume> result = parse(bookId, json);
            // The reply is written only when it parsed as SUCCESS, so the stored file holds text
            // that parse has already accepted.
            if (result != null) {
                writeFile(file, json);
            }
            // A reply that parses but whose code is not SUCCESS returns null here, without reading
            // the stored file. Only an exception leads to the fallback.
            return remember(bookId, result);
        } catch (Exception e) {
            Logger.error(TAG, "chapter list of " + bookId + " failed: " + e);
        }
        try {
            // A missing file, an unreadable file or an unparsable file all give null.
            return file.exists() ? remember(bookId, parse(bookId, readFile(file))) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The callback always runs on the main thread, even when the result is null.
     */
    public void loadVolumes(final String bookId, final VolumeCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final List<Volume> result = getVolumes(bookId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVolumesLoaded(bookId, result);
                    }
                });
            }
        });
    }

    /** All chapters of a catalogue in reading order. */
    public static ArrayList<Chapter> allChapters(List<Volume> list) {
        // A null catalogue gives an empty list. The order is volume order, then chapter order
        // within each volume, which matches the next-chapter chain built by parse.
        ArrayList<Chapter> chapters = new ArrayList<>();
        if (list != null) {
            for (Volume volume : list) {
                chapters.addAll(volume.getChapters());
            }
        }
        return chapters;
    }

    private List<Volume> remember(String bookId, List<Volume> result) {
        if (result != null) {
            synchronized (volumes) {
                volumes.put(bookId, result);
            }
        }
        return result;
    }

    /**
     * {"code":"SUCCESS","data":{"volumes":[{"volumeId","volumeName","chapters":[{"chapterId",
     * "chapterName","isVip"}]}]}}; null unless the code is SUCCESS. Chapters are chained in order.
     */
    static List<Volume> parse(String bookId, String json) throws Exception {
        // A missing code becomes an empty string and so returns null. A missing data object,
        // volumes array or chapters array throws, which getVolumes treats as a failed fetch.
        // Missing ids and names become empty strings.
        JSONObject root = new JSONObject(json);
        if (!"SUCCESS".equals(root.optString("code"))) {
            return null;
        }
        JSONArray array = root.getJSONObject("data").getJSONArray("volumes");
        List<Volume> result = new ArrayList<>();
        // previous carries over from one volume to the next. For example, with volumes A (chapters
        // 1, 2) and B (chapter 3), the links are 1→2 and 2→3, and 3 has no next chapter.
        Chapter previous = null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject v = array.getJSONObject(i);
            Volume volume = new Volume(v.optString("volumeId"), v.optString("volumeName"));
            JSONArray cs = v.getJSONArray("chapters");
            for (int j = 0; j < cs.length(); j++) {
                JSONObject c = cs.getJSONObject(j);
                Chapter chapter = new Chapter(bookId, c.optString("chapterId"), c.optString("chapterName"));
                // An isVip value of exactly 1 marks a VIP chapter. A missing value reads as 0 and
                // so gives false.
                chapter.setVipChapter(c.optInt("isVip") == 1);
                if (previous != null) {
                    previous.setNextChapter(chapter);
                }
                previous = chapter;
                volume.getChapters().add(chapter);
            }
            result.add(volume);
        }
        return result;
    }

    /** Plain GET of a URL's body as UTF-8; an HTTP error status throws. */
    public static String httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The limits are 10 s to connect and 15 s per read, so a dead server cannot hold a thread
        // indefinitely.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        try {
            // Any status other than 200 throws with the code in the message, for example 404 or
            // 204.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            return readStream(conn.getInputStream());
        } finally {
            // The connection is disconnected on both success and failure.
            conn.disconnect();
        }
    }

    static String readFile(File file) throws IOException {
        return readStream(new FileInputStream(file));
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream. The finally block also closes
            // the FileInputStream opened by readFile.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole buffer is decoded at once, so a multi-byte character split across two
            // 8192-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Writes text as UTF-8, through a temporary file so a reader never sees half of it. */
    public static void writeFile(File file, String text) throws IOException {
        File dir = file.getParentFile();
        // Throws only when the folder is missing and cannot be created.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // For example, catalog.json is first written as catalog.json.tmp beside the target, and
        // the rename below then puts it in place.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
