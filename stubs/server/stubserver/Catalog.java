/*
 * Part of the stand-in for the maker's web server: its book data, read once from catalog.json
 * (a classpath resource beside this class): books with their chapters, categories, board sections per channel, hot keywords.
 * Derived on load: each book's "updateTime" (ms, from "updated"), "wordCount" (characters of its
 * chapter texts), chapter ids (bookId + two-digit number, e.g. "1000102"), and a VIP book's
 * VIP chapters (its last "paidChapters", 2 unless given).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Catalog {
    private static Catalog instance;

    private final JSONObject root;
    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    private final Map<String, JSONObject> categories = new LinkedHashMap<>();

    public static synchronized Catalog get() {
        if (instance == null) {
            instance = new Catalog();
        }
        return instance;
    }

    private Catalog() {
        try (InputStream in = Catalog.class.getResourceAsStream("catalog.json")) {
            if (in == null) {
                throw new IllegalStateException("catalog.json is not on the class path beside stubserver.Catalog");
            }
            root = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
            JSONArray cats = root.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                categories.put(cats.getJSONObject(i).getString("categoryId"), cats.getJSONObject(i));
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            JSONArray list = root.getJSONArray("books");
            for (int i = 0; i < list.length(); i++) {
                JSONObject book = list.getJSONObject(i);
                String id = book.getString("bookId");
                book.put("updateTime", format.parse(book.getString("updated")).getTime());
                JSONArray chapters = book.getJSONArray("chapters");
                int words = 0;
                for (int c = 0; c < chapters.length(); c++) {
                    JSONObject chapter = chapters.getJSONObject(c);
                    chapter.put("id", String.format(Locale.US, "%s%02d", id, c + 1));
                    chapter.put("vipChapter", book.optInt("vip") == 1 && c >= chapters.length() - book.optInt("paidChapters", 2));
                    words += chapter.getString("text").replaceAll("\\s", "").length();
                }
                book.put("wordCount", words);
                books.put(id, book);
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalog.json unreadable", e);
        }
    }

    /** The whole file, for keys without an accessor (e.g. "vipOffer"). */
    public JSONObject root() {
        return root;
    }

    public List<JSONObject> books() {
        return new ArrayList<>(books.values());
    }

    /** Null for an unknown id. */
    public JSONObject book(String bookId) {
        return bookId == null ? null : books.get(bookId);
    }

    /** Books, most recently updated first. */
    public List<JSONObject> booksByUpdate() {
        List<JSONObject> list = books();
        Collections.sort(list, (a, b) -> Long.compare(b.optLong("updateTime"), a.optLong("updateTime")));
        return list;
    }

    public JSONObject category(String categoryId) {
        return categories.get(categoryId);
    }

    public JSONArray categories() {
        return root.optJSONArray("categories");
    }

    /** Board channels: [{channel, name, sections:[{id, type, title, ..., bookIds | banners | tags | specials}]}]. */
    public JSONArray channels() {
        return root.optJSONArray("channels");
    }

    /** [{keyword, type, bookId}]. */
    public JSONArray hotKeywords() {
        return root.optJSONArray("hotKeywords");
    }

    public JSONArray chapters(JSONObject book) {
        return book.optJSONArray("chapters");
    }

    /** Null when the book has no chapter of that id. */
    public JSONObject chapter(JSONObject book, String chapterId) {
        JSONArray chapters = chapters(book);
        for (int i = 0; i < chapters.length(); i++) {
            if (chapters.optJSONObject(i).optString("id").equals(chapterId)) {
                return chapters.optJSONObject(i);
            }
        }
        return null;
    }

    public static String date(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(ms);
    }

    /** A book as the app's book views read it (detail page bookVo, board and search books). */
    public JSONObject bookVo(JSONObject book, StubServer.Req req) throws JSONException {
        JSONObject category = category(book.optString("categoryId"));
        return new JSONObject()
                .put("bookId", book.getString("bookId"))
                .put("bookName", book.getString("bookName"))
                .put("authorId", book.optString("authorId"))
                .put("authorName", book.getString("authorName"))
                .put("bookImg", req.abs(book.optString("cover")))
                .put("bookStatue", book.optString("status"))
                .put("categoryId", book.optString("categoryId"))
                .put("categoryName", category == null ? "" : category.optString("categoryName"))
                .put("categoryColor", category == null ? "" : category.optString("categoryColor"))
                .put("introduction", book.optString("intro"))
                .put("updateDate", date(book.getLong("updateTime")))
                .put("wordCount", words(book.getInt("wordCount")));
    }

    /** A book as the shelf stores it (ShelfBook's fields); bookType 0 = the server's own books. */
    public JSONObject shelfBook(JSONObject book, StubServer.Req req) throws JSONException {
        JSONArray chapters = chapters(book);
        return new JSONObject()
                .put("bookId", book.getString("bookId"))
                .put("bookName", book.getString("bookName"))
                .put("authorName", book.getString("authorName"))
                .put("bookImg", req.abs(book.optString("cover")))
                .put("bookType", 0)
                .put("updateCount", 0)
                .put("firstChapter", chapters.getJSONObject(0).getString("id"))
                .put("lastChapter", chapters.getJSONObject(chapters.length() - 1).getString("id"));
    }

    /** "856字", "1.2万字". */
    public static String words(int count) {
        return count < 10000 ? count + "字" : String.format(Locale.US, "%.1f万字", count / 10000f);
    }
}
