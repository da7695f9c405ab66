/*
 * A single shared object that loads the search screens' data from the server and passes it to
 * registered listeners, and that keeps the search history in shared preferences. Each request
 * captures the current generation and drops its answer if cancelRequests has moved the generation
 * on. A recommend answer resets the keyword batch and replaces the recommended books. A keyword
 * refresh asks for the next batch, and page 1 of a search saves its keyword. The default keyword
 * reaches both search and hint listeners only when it changes.
 */
package com.ixneren.reader.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixneren.reader.index.IndexManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.network.request.RecommendRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search screens' data: hot keywords, the "all books" ranking and the default keyword
 * (/cx/searchRecommend, a new keyword set from /cx/hotKeywords), paged search (/cx/search) with
 * recommended books for an empty result, and the search history (kept in preferences).
 */
public class SearchManager {
    private static final String TAG = "SearchManager";
    private static final String PREFS = "search_history";
    private static final int MAX_HISTORY = 10;
    /**
     * Created lazily by getInstance and shared by every screen.
     */
    private static SearchManager instance;

    public interface SearchListener {
        void onRecommendLoaded(boolean success, List<RecommendItem> keywords, List<SearchBookItem> books);

        void onSearchResultLoaded(boolean success, String keyword, int count, int totalPages, int page, List<SearchBookItem> books);

        /** A new set of hot keywords (after refreshKeywords). */
        void onKeywordsRefreshed(List<RecommendItem> keywords);

        /** The history was cleared. */
        void onHistoryCleared();

        void onRecommendKeywordChanged(String keyword);
    }

    /** Pages outside the search screen that show the default keyword as their search hint. */
    public interface SearchHintListener {
        void onSearchChanged(String hint);
    }

    /**
     * Each notify loop iterates over a copy of the list, so a listener may remove itself during
     * its callback.
     */
    private final List<SearchListener> searchListeners = new ArrayList<>();
    private final List<SearchHintListener> hintListeners = new ArrayList<>();
    /**
     * Filled by loadRecommend and by a search with zero results; getRecommendBooks returns this
     * list itself.
     */
    private final List<BookDetail> recommendBooks = new ArrayList<>();
    /**
     * Stays empty until the server sends a non-empty default keyword.
     */
    private String defaultKeyword = "";
    /**
     * Number of refreshes since the last recommend load; the next refresh asks for batch
     * keywordBatch + 1.
     */
    private int keywordBatch;
    /** Bumped by cancelRequests: answers to earlier requests are dropped. */
    private int generation;

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    public void addSearchListener(SearchListener listener) {
        // Adding the same listener twice has no effect, so it is never told twice.
        if (!searchListeners.contains(listener)) {
            searchListeners.add(listener);
        }
    }

    public void removeSearchListener(SearchListener listener) {
        searchListeners.remove(listener);
    }

    public void addListener(SearchHintListener listener) {
        if (!hintListeners.contains(listener)) {
            hintListeners.add(listener);
        }
    }

    public void removeListener(SearchHintListener listener) {
        hintListeners.remove(listener);
    }

    public void loadRecommend() {
        // The generation is captured now; if cancelRequests bumps it before the answer arrives,
        // the answer is dropped.
        final int gen = generation;
        IndexManager.get(TAG, "/cx/searchRecommend", null, new IndexManager.Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject data) {
                if (gen != generation) {
                    return;
                }
                List<RecommendItem> keywords = null;
                List<SearchBookItem> books = null;
                if (data != null) {
                    // A fresh recommend answer restarts keyword paging, so the next refresh asks
                    // for batch 1.
                    keywordBatch = 0;
                    keywords = readKeywords(data.optJSONArray("keywords"));
                    books = readBooks(data.optJSONArray("books"), true);
                    setRecommendBooks(data.optJSONArray("recommendBooks"));
                }
                // Listeners are told even on failure, with success false and null lists.
                for (SearchListener listener : new ArrayList<>(searchListeners)) {
                    listener.onRecommendLoaded(data != null, keywords, books);
                }
                if (data != null) {
                    // Set after listeners have the new lists; it notifies only if the keyword
                    // changed.
                    setDefaultKeyword(data.optString("defaultKeyword"));
                }
            }
        });
    }

    /** "换一换": the next set of hot keywords. */
    public void refreshKeywords() {
        final int gen = generation;
        // The batch count goes up only once an answer arrives, so a failed refresh asks for the
        // same batch again. For example, after two refreshes the next one asks for batch 3.
        IndexManager.get(TAG, "/cx/hotKeywords", IndexManager.params("batch", "" + (keywordBatch + 1)), new IndexManager.Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject data) {
                // A failed or cancelled refresh tells no one.
                if (gen != generation || data == null) {
                    return;
                }
                keywordBatch++;
                List<RecommendItem> keywords = readKeywords(data.optJSONArray("keywords"));
                for (SearchListener listener : new ArrayList<>(searchListeners)) {
                    listener.onKeywordsRefreshed(keywords);
                }
                setDefaultKeyword(data.optString("defaultKeyword"));
            }
        });
    }

    /** Page 1 of a keyword also goes into the history. */
    public void search(final int page, final String keyword) {
        // Only page 1 saves, so paging through the same search does not reorder the history.
        if (page == 1) {
            saveHistory(keyword);
        }
        final int gen = generation;
        IndexManager.get(TAG, "/cx/search", IndexManager.params("keyword", keyword, "page", "" + page), new IndexManager.Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject data) {
                if (gen != generation) {
                    return;
                }
                int count = 0, totalPages = 0;
                // On failure, listeners get an empty list rather than null, with count and
                // totalPages at 0.
                List<SearchBookItem> books = new ArrayList<>();
                if (data != null) {
                    count = data.optInt("count");
                    totalPages = data.optInt("totalPages");
                    books = readBooks(data.optJSONArray("books"), false);
                    // The recommended books are replaced only when nothing matched, so a search
                    // with results keeps the earlier list.
                    if (count == 0) {
                        setRecommendBooks(data.optJSONArray("recommendBooks"));
                    }
                }
                for (SearchListener listener : new ArrayList<>(searchListeners)) {
                    listener.onSearchResultLoaded(data != null, keyword, count, totalPages, page, books);
                }
            }
        });
    }

    public String getDefaultKeyword() {
        return defaultKeyword;
    }

    public List<BookDetail> getRecommendBooks() {
        return recommendBooks;
    }

    public List<String> getHistory() {
        // The history is stored as one newline-joined string; saveHistory turns newlines inside a
        // keyword into spaces, so the split gives the keywords back.
        String saved = prefs().getString("history", "");
        List<String> history = new ArrayList<>();
        if (!TextUtils.isEmpty(saved)) {
            history.addAll(Arrays.asList(saved.split("\n")));
        }
        return history;
    }

    /** Most recent first, each keyword once, at most MAX_HISTORY. */
    public void saveHistory(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return;
        }
        // For example, "  abc\nd " becomes "abc d".
        keyword = keyword.trim().replace('\n', ' ');
        List<String> history = getHistory();
        // An equal entry is removed first, so a repeated keyword moves to the front instead of
        // being stored twice.
        history.remove(keyword);
        history.add(0, keyword);
        // Drops the oldest entries from the end until at most MAX_HISTORY remain.
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
        prefs().edit().putString("history", TextUtils.join("\n", history)).apply();
    }

    public void clearHistory() {
        prefs().edit().remove("history").apply();
        // Only search listeners are told; hint listeners are not.
        for (SearchListener listener : new ArrayList<>(searchListeners)) {
            listener.onHistoryCleared();
        }
    }

    public void cancelRequests() {
        // The generation is bumped as well, so answers are dropped even for requests the cancel
        // does not stop in time.
        generation++;
        RecommendRequest.cancelAll(TAG);
    }

    /** Once no search screen is left, the data loaded for it is dropped. */
    public void release() {
        // The data is kept while any search listener is still registered, so a screen still
        // showing it keeps it.
        if (searchListeners.isEmpty()) {
            recommendBooks.clear();
            keywordBatch = 0;
        }
    }

    /** On leaving the app: nothing is asked or told any more. */
    public void stop() {
        cancelRequests();
        // Listeners are cleared after the cancel, so no pending answer can reach them.
        searchListeners.clear();
        hintListeners.clear();
    }

    private void setDefaultKeyword(String keyword) {
        // Empty or unchanged keywords are ignored, so listeners hear only real changes.
        if (TextUtils.isEmpty(keyword) || keyword.equals(defaultKeyword)) {
            return;
        }
        defaultKeyword = keyword;
        for (SearchListener listener : new ArrayList<>(searchListeners)) {
            listener.onRecommendKeywordChanged(keyword);
        }
        for (SearchHintListener listener : new ArrayList<>(hintListeners)) {
            listener.onSearchChanged(keyword);
        }
    }

    private void setRecommendBooks(JSONArray array) {
        recommendBooks.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            BookDetail book = IndexManager.readBook(array.optJSONObject(i), new BookDetail());
            // Each book keeps its index in the server list as its position.
            book.setPosition(i);
            recommendBooks.add(book);
        }
    }

    private static List<RecommendItem> readKeywords(JSONArray array) {
        List<RecommendItem> keywords = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // When a field is missing, the strings fall back to empty and type falls back to 0;
            // index is the zero-based place in the list.
            keywords.add(new RecommendItem(o.optString("keyword"), o.optString("bookId"), o.optInt("type"), i));
        }
        return keywords;
    }

    private static List<SearchBookItem> readBooks(JSONArray array, boolean recommend) {
        List<SearchBookItem> books = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            SearchBookItem book = IndexManager.readBook(array.optJSONObject(i), new SearchBookItem());
            book.setRecommend(recommend);
            // ranking is the zero-based index, so the first book has ranking 0.
            book.setRanking(i);
            books.add(book);
        }
        return books;
    }

    private static SharedPreferences prefs() {
        // The history lives in its own private preferences file, under the key "history".
        return GlobalApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
