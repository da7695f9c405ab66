/*
 * The three loaders share get, which sends a GET request below the main HTTPS address tagged with
 * TAG and unwraps the answer envelope. get passes the data object, or null, to a per-call parser.
 * readBoard turns sections into IndexEntity, banner, tag, book and special objects. readBooks
 * stamps each book with its section's type, its section's id and its position in the list. release
 * cancels all requests carrying TAG at once.
 */
package com.ixneren.reader.index;

import android.graphics.Color;

import com.ixneren.reader.index.entity.BoardBanner;
import com.ixneren.reader.index.entity.BoardBookInfo;
import com.ixneren.reader.index.entity.BoardTag;
import com.ixneren.reader.index.entity.BoardType;
import com.ixneren.reader.index.entity.IndexEntity;
import com.ixneren.reader.index.entity.SpecialItem;
import com.ixneren.reader.index.entity.TxtTagsItem;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.network.RequestTask;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.BaseRequest;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the board pages from the server: a channel's sections (/cx/board), the next page of a
 * book section (/cx/boardPage) and a new set of text tags (/cx/boardTags). Answers are
 * {"code":"SUCCESS","data":{...}}; a failure reaches the callback as null, on the main thread.
 */
public class IndexManager {
    /**
     * Every loader tags its requests with this, so release cancels them together; get calls made
     * elsewhere with another tag are not affected.
     */
    private static final String TAG = "IndexManager";
    private static IndexManager instance;

    public interface Callback<T> {
        void onResult(T result);
    }

    /** A channel's answer: its sections in order, and the raw data they were read from. */
    public static class Board {
        /**
         * JSON text of the whole data object the sections were read from.
         */
        public String raw;
        public final List<Section> sections = new ArrayList<>();
    }

    public static class Section {
        public IndexEntity entity;
        /**
         * The lists start empty, so a section without a key ends up with an empty list rather than
         * null.
         */
        public List<BoardBanner> banners = new ArrayList<>();
        public List<BoardTag> tags = new ArrayList<>();
        public List<BoardBookInfo> books = new ArrayList<>();
        public List<SpecialItem> specials = new ArrayList<>();
    }

    public static class Page {
        public List<BoardBookInfo> books = new ArrayList<>();
        /**
         * False when the answer has no hasMore key.
         */
        public boolean hasMore;
    }

    public static synchronized IndexManager getInstance() {
        if (instance == null) {
            instance = new IndexManager();
        }
        return instance;
    }

    public void loadChannel(int channel, final Callback<Board> callback) {
        get(TAG, "/cx/board", params("channel", "" + channel), new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject data) {
                // A failed request reaches the caller as null; otherwise it gets the parsed board.
                callback.onResult(data == null ? null : readBoard(data));
            }
        });
    }

    public void loadPage(final IndexEntity entity, int page, final Callback<Page> callback) {
        get(TAG, "/cx/boardPage", params("boardId", "" + entity.getId(), "page", "" + page), new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject data) {
                Page result = null;
                if (data != null) {
                    result = new Page();
                    // A missing books array gives an empty list.
                    result.books = readBooks(data.optJSONArray("books"), entity);
                    result.hasMore = data.optBoolean("hasMore");
                }
                callback.onResult(result);
            }
        });
    }

    public void loadTags(final int boardId, int batch, final Callback<TxtTagsItem> callback) {
        get(TAG, "/cx/boardTags", params("boardId", "" + boardId, "batch", "" + batch), new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject data) {
                // The TxtTagsItem carries the board id passed in, not one read from the answer.
                callback.onResult(data == null ? null : new TxtTagsItem(boardId, readTags(data.optJSONArray("tags"))));
            }
        });
    }

    /** Drops every board request still under way. */
    public void release() {
        // Cancels only requests tagged with TAG.
        RecommendRequest.cancelAll(TAG);
    }

    /** GET below the main server address; the callback gets the answer's "data" object or null. */
    public static void get(String tag, final String path, final Map<String, String> query, final Callback<JSONObject> callback) {
        RequestTask<String> task = RecommendRequest.task(UrlManager.getMainHttpsUrl(), String.class, new ResponseCallback<String>() {
            @Override
            public void onResponse(String body, RequestDataException e) {
                // Every failure leaves data null. The error argument is not looked at: a null or
                // non-JSON body throws and is caught, and a code other than SUCCESS or a missing
                // data object also gives null.
                JSONObject data = null;
                try {
                    JSONObject json = new JSONObject(body);
                    if ("SUCCESS".equals(json.optString("code"))) {
                        data = json.optJSONObject("data");
                    }
                } catch (Exception ignored) {
                    // no body or not JSON: a failure
                }
                callback.onResult(data);
            }
        }, BaseRequest.GET, path, query);
        // The tag lets cancelAll find this request later.
        task.setTag(tag);
        RecommendRequest.add(task);
    }

    public static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Reads key and value pairs; an odd trailing key is dropped, e.g. ("a","1","b") gives
        // {a=1}. For a repeated key, the later value wins.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Fills a book from the server's book object (the keys of the detail answer). */
    public static <T extends BookDetail> T readBook(JSONObject o, T book) {
        book.setBookId(o.optString("bookId"));
        book.setBookName(o.optString("bookName"));
        book.setAuthorName(o.optString("authorName"));
        book.setCoverUrl(o.optString("bookImg"));
        book.setBookStatus(o.optString("bookStatue"));
        book.setCategoryName(o.optString("categoryName"));
        String color = o.optString("categoryColor");
        // optString gives an empty string for a missing key. e.g. "#FF5500" is parsed, while "" or
        // a name without # gives gray.
        book.setCategoryColor(color.startsWith("#") ? Color.parseColor(color) : Color.GRAY);
        book.setIntroduction(o.optString("introduction"));
        book.setUpdateDate(o.optString("updateDate"));
        book.setWordCount(o.optString("wordCount"));
        return book;
    }

    private static Board readBoard(JSONObject data) {
        Board board = new Board();
        // Keeps the full data text next to the parsed sections.
        board.raw = data.toString();
        JSONArray array = data.optJSONArray("sections");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Skips entries that are not objects, and types BoardType.of does not know.
            BoardType type = o == null ? null : BoardType.of(o.optString("type"));
            if (type == null) {
                continue;
            }
            Section section = new Section();
            IndexEntity entity = new IndexEntity();
            entity.setId(o.optInt("id"));
            entity.setType(type);
            entity.setTitle(o.optString("title"));
            entity.setHeaderVisible(o.optBoolean("headerVisible"));
            entity.setActionText(o.optString("actionText"));
            entity.setActionUrl(o.optString("actionUrl"));
            section.entity = entity;
            JSONArray banners = o.optJSONArray("banners");
            for (int j = 0; banners != null && j < banners.length(); j++) {
                JSONObject b = banners.optJSONObject(j);
                BoardBanner banner = new BoardBanner();
                banner.setId(b.optInt("id"));
                banner.setType(type);
                // The banner index is its position within this section, starting at 0; the banner
                // takes its section's type.
                banner.setIndex(j);
                banner.setTitle(b.optString("title"));
                banner.setImageUrl(b.optString("imageUrl"));
                banner.setLinkUrl(b.optString("linkUrl"));
                // Each banner also records its section's title.
                banner.setBoardName(entity.getTitle());
                section.banners.add(banner);
            }
            // readTags returns a new list, which replaces the initial empty one.
            section.tags = readTags(o.optJSONArray("tags"));
            section.books = readBooks(o.optJSONArray("books"), entity);
            JSONArray specials = o.optJSONArray("specials");
            for (int j = 0; specials != null && j < specials.length(); j++) {
                JSONObject s = specials.optJSONObject(j);
                section.specials.add(new SpecialItem(s.optInt("id"), s.optString("name"), s.optString("desc"),
                        s.optString("imageUrl"), s.optString("url")));
            }
            board.sections.add(section);
        }
        return board;
    }

    private static List<BoardTag> readTags(JSONArray array) {
        List<BoardTag> tags = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject t = array.optJSONObject(i);
            // Each tag is built from its name, image URL and link URL.
            tags.add(new BoardTag(t.optString("name"), t.optString("imageUrl"), t.optString("url")));
        }
        return tags;
    }

    private static List<BoardBookInfo> readBooks(JSONArray array, IndexEntity entity) {
        List<BoardBookInfo> books = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // index is the position in this array, so on each loaded page it restarts at 0; for
            // example, the first book of page 2 also gets index 0.
            BoardBookInfo book = readBook(array.optJSONObject(i), new BoardBookInfo());
            book.setIndex(i);
            book.setType(entity.getType());
            // Each book carries its section's id as its board id.
            book.setBoardId(entity.getId());
            books.add(book);
        }
        return books;
    }
}
