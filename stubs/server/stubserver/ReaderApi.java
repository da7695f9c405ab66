/*
 * Stands in for the maker's chapter comment endpoints: readers' comments per chapter, kept in
 * memory from the time the server starts; a chapter's list is newest first.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ReaderApi {
    /** "bookId/chapterId" -> comments, oldest first. */
    private static final Map<String, List<JSONObject>> comments = new HashMap<>();

    private ReaderApi() {
    }

    static void register() {
        synchronized (comments) {
            comments.clear();
        }
        StubServer.get("/cx/comments", ReaderApi::list);
        StubServer.post("/cx/comments/add", ReaderApi::add);
    }

    private static String key(StubServer.Req req) {
        JSONObject book = BookApi.requireBook(req);
        if (Catalog.get().chapter(book, req.param("chapterid")) == null) {
            throw new StubServer.NotFound("no chapter " + req.param("chapterid"));
        }
        return req.param("bookid") + "/" + req.param("chapterid");
    }

    static Object list(StubServer.Req req) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (comments) {
            List<JSONObject> stored = comments.get(key(req));
            for (int i = stored == null ? -1 : stored.size() - 1; i >= 0; i--) {
                list.put(stored.get(i));
            }
        }
        return StoreApi.code(0, "").put("comments", list);
    }

    /** bookid, chapterid, userName, content; an empty content is refused (code 1). */
    static Object add(StubServer.Req req) throws Exception {
        String key = key(req);
        if (req.param("content").trim().isEmpty()) {
            return StoreApi.code(1, "评论内容为空");
        }
        JSONObject comment = new JSONObject().put("userName", req.param("userName", "书友"))
                .put("content", req.param("content").trim()).put("time", System.currentTimeMillis());
        synchronized (comments) {
            List<JSONObject> list = comments.get(key);
            if (list == null) {
                list = new ArrayList<>();
                comments.put(key, list);
            }
            list.add(comment);
        }
        return StoreApi.code(0, "");
    }
}
