/*
 * Stands in for the maker's book API: shelf recommendations by update time, book detail, the
 * chapter catalogue (volumes) and chapter texts by id, listen-book and video links.
 * Detail-style answers are {"code":"SUCCESS","data":{...}}; an unknown id answers 404.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class BookApi {
    /** How many books one recommendation answer carries at most. */
    private static final int RECOMMEND_COUNT = 3;

    private BookApi() {
    }

    static void register() {
        StubServer.get("/cx/recommendBooks", BookApi::recommendBooks);
        StubServer.get("/cx/bookDetailYS", BookApi::bookDetail);
        StubServer.get("/cx/bookChapters", BookApi::bookChapters);
        StubServer.get("/cx/chapterContent", BookApi::chapterContent);
        StubServer.get("/cx/listenBook", BookApi::listenBook);
        StubServer.get("/cx/videoInfo", BookApi::videoInfo);
    }

    static JSONObject success(Object data) throws Exception {
        return new JSONObject().put("code", "SUCCESS").put("msg", "").put("data", data);
    }

    /** 404 unless the catalogue has the book named by "bookid". */
    static JSONObject requireBook(StubServer.Req req) {
        JSONObject book = Catalog.get().book(req.param("bookid"));
        if (book == null) {
            throw new StubServer.NotFound("no book " + req.param("bookid"));
        }
        return book;
    }

    /**
     * The books updated after "updatetime" (ms; -1 or 0 for none yet), newest first, at most
     * RECOMMEND_COUNT; "updatetime" of the answer is the newest update sent (or the one asked
     * with, when nothing is newer), so asking again with it gives an empty list.
     */
    static Object recommendBooks(StubServer.Req req) throws Exception {
        long since = req.longParam("updatetime", -1);
        JSONArray data = new JSONArray();
        long newest = since;
        for (JSONObject book : Catalog.get().booksByUpdate()) {
            long updated = book.getLong("updateTime");
            if (updated > since && data.length() < RECOMMEND_COUNT) {
                data.put(Catalog.get().shelfBook(book, req));
                newest = Math.max(newest, updated);
            }
        }
        return new JSONObject().put("code", 0).put("updatetime", newest).put("data", data);
    }

    /** bookVo, the author's other books, and same-category books first in "everyone looks". */
    static Object bookDetail(StubServer.Req req) throws Exception {
        JSONObject book = requireBook(req);
        Catalog catalog = Catalog.get();
        JSONArray others = new JSONArray();
        JSONArray sameCategory = new JSONArray();
        JSONArray rest = new JSONArray();
        for (JSONObject b : catalog.books()) {
            if (b == book) {
                continue;
            }
            if (b.optString("authorId").equals(book.optString("authorId"))) {
                others.put(catalog.bookVo(b, req));
            } else if (b.optString("categoryId").equals(book.optString("categoryId"))) {
                sameCategory.put(catalog.bookVo(b, req));
            } else {
                rest.put(catalog.bookVo(b, req));
            }
        }
        for (int i = 0; i < rest.length(); i++) {
            sameCategory.put(rest.get(i));
        }
        JSONObject data = new JSONObject()
                .put("bookVo", catalog.bookVo(book, req))
                .put("otherBookList", others)
                .put("everyoneLookBookList", sameCategory);
        if (book.optInt("vip") == 1) {
            data.put("vtitle", "VIP书籍").put("vcontent", "本书最新章节为VIP章节，开通VIP后可免费阅读");
        }
        return success(data);
    }

    /** Volumes in order (chapters grouped by their "volume" name, "正文" when none). */
    static Object bookChapters(StubServer.Req req) throws Exception {
        JSONObject book = requireBook(req);
        JSONArray chapters = Catalog.get().chapters(book);
        JSONArray volumes = new JSONArray();
        JSONObject volume = null;
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject c = chapters.getJSONObject(i);
            String name = c.optString("volume", "正文");
            if (volume == null || !volume.getString("volumeName").equals(name)) {
                volume = new JSONObject().put("volumeId", book.getString("bookId") + "v" + (volumes.length() + 1))
                        .put("volumeName", name).put("chapters", new JSONArray());
                volumes.put(volume);
            }
            volume.getJSONArray("chapters").put(new JSONObject().put("chapterId", c.getString("id"))
                    .put("chapterName", c.getString("name")).put("isVip", c.getBoolean("vipChapter") ? 1 : 0));
        }
        return success(new JSONObject().put("bookId", book.getString("bookId")).put("volumes", volumes));
    }

    /** A chapter's text; a VIP chapter is never unlocked here (answers NEED_BUY). */
    static Object chapterContent(StubServer.Req req) throws Exception {
        JSONObject book = requireBook(req);
        JSONObject chapter = Catalog.get().chapter(book, req.param("chapterid"));
        if (chapter == null) {
            throw new StubServer.NotFound("no chapter " + req.param("chapterid"));
        }
        JSONObject data = new JSONObject().put("bookId", book.getString("bookId"))
                .put("chapterId", chapter.getString("id")).put("chapterName", chapter.getString("name"))
                .put("isVip", chapter.getBoolean("vipChapter") ? 1 : 0);
        if (chapter.getBoolean("vipChapter")) {
            return new JSONObject().put("code", "NEED_BUY").put("msg", "VIP章节，购买后阅读").put("data", data);
        }
        return success(data.put("content", chapter.getString("name") + "\n\n" + chapter.getString("text")));
    }

    /** type 1 when the book can be listened to, else 0; totalNum: how often the promo may show. */
    static Object listenBook(StubServer.Req req) throws Exception {
        JSONObject book = Catalog.get().book(req.param("bookid"));
        int type = book != null && book.optInt("listen") == 1 ? 1 : 0;
        return new JSONObject().put("code", 0).put("type", type).put("totalNum", type == 1 ? 3 : 0);
    }

    /** The listen page of a chapter of a listenable book; "" otherwise. */
    static Object videoInfo(StubServer.Req req) throws Exception {
        JSONObject book = Catalog.get().book(req.param("bookid"));
        String link = "";
        if (book != null && book.optInt("listen") == 1 && Catalog.get().chapter(book, req.param("chapterid")) != null) {
            link = req.abs("/cx/listen?bookid=" + book.getString("bookId") + "&chapterid=" + req.param("chapterid"));
        }
        return new JSONObject().put("code", 0).put("linkUrl", link);
    }
}
