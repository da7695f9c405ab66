/*
 * Stands in for the maker's H5 site and the monthly-plan endpoints: pages built from the
 * catalogue that call the app's window.stub bridge (share landing page, points shop, live index
 * / attention / room / video pages, a listenable chapter's listen page), and the monthly plan's
 * info and order. The plan is never sold: the order answers unpaid.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebApi {
    private WebApi() {
    }

    static void register() {
        StubServer.get("/cx/share", WebApi::sharePage);
        StubServer.get("/cx/integralShop", WebApi::shopPage);
        StubServer.get("/cx/live/index", WebApi::liveIndex);
        StubServer.get("/cx/live/attention", WebApi::liveAttention);
        StubServer.get("/cx/live/room", WebApi::liveRoom);
        StubServer.get("/cx/live/video", WebApi::liveRoom);
        StubServer.get("/cx/listen", WebApi::listenPage);
        StubServer.get("/cx/monthly/info", WebApi::monthlyInfo);
        StubServer.post("/cx/monthly/pay", WebApi::monthlyPay);
    }

    static Object monthlyInfo(StubServer.Req req) throws Exception {
        JSONObject offer = Catalog.get().root().getJSONObject("vipOffer");
        return StoreApi.code(0, "").put("monthly", 0).put("expireDate", "")
                .put("price", offer.getInt("price")).put("markPrice", offer.getInt("markPrice"));
    }

    static Object monthlyPay(StubServer.Req req) throws Exception {
        return StoreApi.code(1, "支付未开通").put("monthly", 0);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A button calling window.stub.fn with the JSON text of arg (none when arg is null). */
    private static String button(String label, String fn, JSONObject arg) {
        String call = arg == null ? "call('" + fn + "')" : "call('" + fn + "'," + esc(JSONObject.quote(arg.toString())) + ")";
        return "<button onclick=\"" + call + "\">" + esc(label) + "</button> ";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px}"
                + ".item{border-bottom:1px solid #eee;padding:8px 0}button{margin:4px 4px 0 0}</style>"
                + "<script>function call(f,a){if(window.stub&&window.stub[f]){a===undefined?window.stub[f]():window.stub[f](a);}}</script>"
                + "</head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    private static JSONObject bookArg(JSONObject book, StubServer.Req req) throws Exception {
        return new JSONObject().put("bookId", book.getString("bookId")).put("bookName", book.getString("bookName"))
                .put("author", book.getString("authorName")).put("bookCover", req.abs(book.optString("cover")));
    }

    static Object sharePage(StubServer.Req req) throws Exception {
        StringBuilder body = new StringBuilder("<p>海量小说免费读</p>");
        for (JSONObject book : Catalog.get().booksByUpdate()) {
            body.append("<div class=\"item\">").append(esc(book.getString("bookName"))).append("：")
                    .append(esc(book.optString("intro"))).append("</div>");
        }
        return page("免费小说", body.toString());
    }

    static Object shopPage(StubServer.Req req) throws Exception {
        int points;
        synchronized (Stores.class) {
            points = Stores.integral(req.userId());
        }
        String body = "<p>我的积分：" + points + "</p>" + button("去赚积分", "jsEarnIntegral", new JSONObject())
                + button("分享得积分", "jsDoShare", new JSONObject());
        return page("积分商城", body);
    }

    /** Rooms: the listenable books, each read live by its author. */
    static Object liveIndex(StubServer.Req req) throws Exception {
        StringBuilder body = new StringBuilder();
        for (JSONObject book : Catalog.get().books()) {
            if (book.optInt("listen") == 1) {
                body.append("<div class=\"item\">").append(esc(book.getString("authorName"))).append("：")
                        .append(esc(book.getString("bookName"))).append("<br>")
                        .append(button("进入直播间", "jsClient", new JSONObject().put("fun", "live").put("data", book.getString("bookId"))))
                        .append(button("主播主页", "jsClient", new JSONObject().put("fun", "anchorCenter").put("data", book.getString("authorId"))))
                        .append("</div>");
            }
        }
        body.append(button("我的关注", "jsClient", new JSONObject().put("fun", "userCenter")));
        return page("直播", body.toString());
    }

    /** An anchor's page (anchorId = an author id): the author's listenable books. */
    static Object liveAttention(StubServer.Req req) throws Exception {
        StringBuilder body = new StringBuilder();
        for (JSONObject book : Catalog.get().books()) {
            if (book.optInt("listen") == 1 && book.optString("authorId").equals(req.param("anchorId"))) {
                body.append("<div class=\"item\">").append(esc(book.getString("bookName")))
                        .append(button("进入直播间", "jsClient", new JSONObject().put("fun", "live").put("data", book.getString("bookId"))))
                        .append("</div>");
            }
        }
        return page("关注", body.length() == 0 ? "<p>暂无关注的主播</p>" : body.toString());
    }

    /** The chapter of a listenable book being read aloud (the link that /cx/videoInfo hands out). */
    static Object listenPage(StubServer.Req req) throws Exception {
        JSONObject book = BookApi.requireBook(req);
        JSONObject chapter = Catalog.get().chapter(book, req.param("chapterid"));
        if (book.optInt("listen") != 1 || chapter == null) {
            throw new StubServer.NotFound("nothing to listen to in " + req.param("chapterid"));
        }
        return page(book.getString("bookName"), "<p>正在收听：" + esc(chapter.getString("name")) + "</p><p>"
                + esc(chapter.getString("text")) + "</p>");
    }

    static Object liveRoom(StubServer.Req req) throws Exception {
        JSONObject book = Catalog.get().book(req.param("roomid", req.param("videoid")));
        if (book == null || book.optInt("listen") != 1) {
            return page("直播", "<p>直播已结束</p>");
        }
        String body = "<p>" + esc(book.getString("authorName")) + " 正在朗读《" + esc(book.getString("bookName")) + "》</p><p>"
                + esc(book.optString("intro")) + "</p>" + button("阅读原著", "jsProbationRead", bookArg(book, req));
        return page(book.getString("bookName"), body);
    }
}
