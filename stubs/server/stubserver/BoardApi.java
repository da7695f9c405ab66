/*
 * Stands in for the maker's board API: a channel's sections (/cx/board?channel=), the next page of
 * a paged book section (/cx/boardPage?boardId=&page=) and another set of a text-tag section
 * (/cx/boardTags?boardId=&batch=), all from the catalogue's "channels". A book section with
 * "pageSize" sends that many books per page (page 0 inside /cx/board); text-tag sections send
 * TAG_BATCH tags per set, rotating through their tags.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class BoardApi {
    static final int TAG_BATCH = 6;

    private BoardApi() {
    }

    static void register() {
        StubServer.get("/cx/board", BoardApi::board);
        StubServer.get("/cx/boardPage", BoardApi::boardPage);
        StubServer.get("/cx/boardTags", BoardApi::boardTags);
    }

    /** An unknown channel has no sections. */
    static Object board(StubServer.Req req) throws Exception {
        int channel = req.intParam("channel", 0);
        JSONArray sections = new JSONArray();
        JSONArray channels = Catalog.get().channels();
        for (int c = 0; c < channels.length(); c++) {
            JSONObject ch = channels.getJSONObject(c);
            if (ch.optInt("channel") != channel) {
                continue;
            }
            JSONArray list = ch.getJSONArray("sections");
            for (int i = 0; i < list.length(); i++) {
                sections.put(section(list.getJSONObject(i), req));
            }
        }
        return BookApi.success(new JSONObject().put("channel", channel).put("sections", sections));
    }

    static Object boardPage(StubServer.Req req) throws Exception {
        JSONObject section = requireSection(req);
        JSONObject data = new JSONObject().put("page", req.intParam("page", 0));
        return BookApi.success(page(section, req.intParam("page", 0), data, req));
    }

    static Object boardTags(StubServer.Req req) throws Exception {
        JSONObject section = requireSection(req);
        return BookApi.success(new JSONObject().put("id", section.getInt("id"))
                .put("tags", tags(section, req.intParam("batch", 0), req)));
    }

    private static JSONObject requireSection(StubServer.Req req) throws Exception {
        int id = req.intParam("boardId", -1);
        JSONArray channels = Catalog.get().channels();
        for (int c = 0; c < channels.length(); c++) {
            JSONArray list = channels.getJSONObject(c).getJSONArray("sections");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getInt("id") == id) {
                    return list.getJSONObject(i);
                }
            }
        }
        throw new StubServer.NotFound("no board " + id);
    }

    private static JSONObject section(JSONObject s, StubServer.Req req) throws Exception {
        JSONObject o = new JSONObject().put("id", s.getInt("id")).put("type", s.getString("type"))
                .put("title", s.optString("title")).put("headerVisible", s.optBoolean("headerVisible"))
                .put("actionText", s.optString("actionText")).put("actionUrl", link(s.optString("actionUrl"), req));
        JSONArray banners = new JSONArray();
        JSONArray list = s.optJSONArray("banners");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            banners.put(new JSONObject().put("id", b.getInt("id")).put("title", b.optString("title"))
                    .put("imageUrl", link(b.optString("image"), req)).put("linkUrl", link(b.optString("link"), req)));
        }
        JSONArray specials = new JSONArray();
        list = s.optJSONArray("specials");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject sp = list.getJSONObject(i);
            specials.put(new JSONObject().put("id", sp.getInt("id")).put("name", sp.optString("name"))
                    .put("desc", sp.optString("desc")).put("imageUrl", link(sp.optString("image"), req))
                    .put("url", link(sp.optString("url"), req)));
        }
        o.put("banners", banners).put("specials", specials).put("tags", tags(s, 0, req));
        return page(s, 0, o, req);
    }

    /** Puts page "page" of the section's books and whether more follow into o. */
    private static JSONObject page(JSONObject s, int page, JSONObject o, StubServer.Req req) throws Exception {
        JSONArray ids = s.optJSONArray("bookIds");
        int total = ids == null ? 0 : ids.length();
        int size = s.optInt("pageSize", total);
        int from = size == total ? (page == 0 ? 0 : total) : page * size;
        int to = Math.min(total, from + size);
        JSONArray books = new JSONArray();
        for (int i = Math.max(from, 0); i < to; i++) {
            JSONObject book = Catalog.get().book(ids.getString(i));
            if (book != null) {
                books.put(Catalog.get().bookVo(book, req));
            }
        }
        return o.put("books", books).put("hasMore", to < total);
    }

    /** Set "batch" of the section's tags; a text tag without url opens the first book it names. */
    private static JSONArray tags(JSONObject s, int batch, StubServer.Req req) throws Exception {
        JSONArray list = s.optJSONArray("tags");
        JSONArray tags = new JSONArray();
        if (list == null || list.length() == 0) {
            return tags;
        }
        boolean rotate = "TXT_TAG".equals(s.optString("type")) && list.length() > TAG_BATCH;
        int count = rotate ? TAG_BATCH : list.length();
        for (int i = 0; i < count; i++) {
            JSONObject t = list.getJSONObject(rotate ? (batch * TAG_BATCH + i) % list.length() : i);
            String url = t.optString("url");
            if (url.isEmpty()) {
                url = bookUrl(t.optString("name"));
            }
            tags.put(new JSONObject().put("name", t.optString("name"))
                    .put("imageUrl", link(t.optString("imageUrl"), req)).put("url", link(url, req)));
        }
        return tags;
    }

    private static String bookUrl(String word) {
        for (JSONObject book : Catalog.get().books()) {
            if (book.optString("bookName").contains(word) || book.optString("intro").contains(word)
                    || book.optJSONArray("tags").toString().contains("\"" + word + "\"")) {
                return "/cx/bookDetail?bookid=" + book.optString("bookId");
            }
        }
        return "";
    }

    /** Paths on this server become absolute; other links (client://, readBook:) stay. */
    static String link(String url, StubServer.Req req) {
        return url.startsWith("/") ? req.abs(url) : url;
    }
}
