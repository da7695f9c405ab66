/*
 * Stands in for the maker's search API, from the catalogue: /cx/search?keyword=&page= (books whose
 * name, author, category, tags or intro hold the keyword, name matches first, PAGE_SIZE a page;
 * an empty result carries recommended books), /cx/searchMind?word= (books, authors, categories
 * and hot keywords holding the typed text), /cx/searchRecommend (hot keywords, the ranking of
 * all books, the default keyword) and /cx/hotKeywords?batch= (another set of hot keywords).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class SearchApi {
    static final int PAGE_SIZE = 3;
    static final int KEYWORD_BATCH = 6;
    static final int MIND_COUNT = 10;

    private SearchApi() {
    }

    static void register() {
        StubServer.get("/cx/search", SearchApi::search);
        StubServer.get("/cx/searchMind", SearchApi::searchMind);
        StubServer.get("/cx/searchRecommend", SearchApi::recommend);
        StubServer.get("/cx/hotKeywords", SearchApi::hotKeywords);
    }

    static Object search(StubServer.Req req) throws Exception {
        String keyword = req.param("keyword").trim().toLowerCase();
        int page = Math.max(1, req.intParam("page", 1));
        List<JSONObject> found = new ArrayList<>();
        for (int rank = 0; rank < 5 && !keyword.isEmpty(); rank++) {
            for (JSONObject book : Catalog.get().books()) {
                if (!found.contains(book) && field(book, rank).toLowerCase().contains(keyword)) {
                    found.add(book);
                }
            }
        }
        JSONArray books = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            books.put(Catalog.get().bookVo(found.get(i), req));
        }
        JSONObject data = new JSONObject().put("count", found.size()).put("page", page)
                .put("totalPages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE).put("books", books);
        if (found.isEmpty()) {
            data.put("recommendBooks", ranking(req));
        }
        return BookApi.success(data);
    }

    /** Name, author, category, tags, intro: the order in which matches are listed. */
    private static String field(JSONObject book, int rank) {
        switch (rank) {
            case 0:
                return book.optString("bookName");
            case 1:
                return book.optString("authorName");
            case 2:
                JSONObject category = Catalog.get().category(book.optString("categoryId"));
                return category == null ? "" : category.optString("categoryName");
            case 3:
                return String.valueOf(book.optJSONArray("tags"));
            default:
                return book.optString("intro");
        }
    }

    static Object searchMind(StubServer.Req req) throws Exception {
        String word = req.param("word").trim();
        JSONArray items = new JSONArray();
        List<String> seen = new ArrayList<>();
        if (!word.isEmpty()) {
            for (JSONObject book : Catalog.get().books()) {
                add(items, seen, book.optString("bookName"), 1, book.optString("bookId"), word);
            }
            for (JSONObject book : Catalog.get().books()) {
                add(items, seen, book.optString("authorName"), 2, book.optString("authorId"), word);
            }
            JSONArray categories = Catalog.get().categories();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.getJSONObject(i);
                add(items, seen, c.optString("categoryName"), 3, c.optString("categoryId"), word);
            }
            JSONArray hot = Catalog.get().hotKeywords();
            for (int i = 0; i < hot.length(); i++) {
                add(items, seen, hot.getJSONObject(i).optString("keyword"), 0, "", word);
            }
        }
        return BookApi.success(new JSONObject().put("word", word).put("items", items));
    }

    private static void add(JSONArray items, List<String> seen, String text, int type, String id, String word) throws Exception {
        if (items.length() < MIND_COUNT && text.contains(word) && !seen.contains(text)) {
            seen.add(text);
            items.put(new JSONObject().put("word", text).put("type", type).put("targetId", id));
        }
    }

    static Object recommend(StubServer.Req req) throws Exception {
        JSONObject data = keywords(0);
        return BookApi.success(data.put("books", ranking(req)).put("recommendBooks", ranking(req)));
    }

    static Object hotKeywords(StubServer.Req req) throws Exception {
        return BookApi.success(keywords(req.intParam("batch", 0)));
    }

    /** Set "batch" of the hot keywords, rotating; its first keyword is the default keyword. */
    private static JSONObject keywords(int batch) throws Exception {
        JSONArray hot = Catalog.get().hotKeywords();
        JSONArray keywords = new JSONArray();
        int count = Math.min(KEYWORD_BATCH, hot.length());
        for (int i = 0; i < count; i++) {
            keywords.put(hot.getJSONObject((batch * count + i) % hot.length()));
        }
        return new JSONObject().put("keywords", keywords)
                .put("defaultKeyword", count == 0 ? "" : keywords.getJSONObject(0).optString("keyword"));
    }

    /** Every book, most recently updated first. */
    private static JSONArray ranking(StubServer.Req req) throws Exception {
        JSONArray books = new JSONArray();
        for (JSONObject book : Catalog.get().booksByUpdate()) {
            books.put(Catalog.get().bookVo(book, req));
        }
        return books;
    }
}
