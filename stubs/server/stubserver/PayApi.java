/*
 * Stands in for the maker's VIP, monthly-payment, subsidy and purchase endpoints. Nothing here
 * is ever paid: every user is no VIP, has no monthly plan, has bought nothing, and a purchase or
 * subsidy report grants nothing. No setting changes that. Prices come from catalog.json's
 * "vipOffer" and each book's "price".
 */
package stubserver;

import org.json.JSONObject;

final class PayApi {
    private PayApi() {
    }

    static void register() {
        StubServer.get("/cx/vipStatus", PayApi::vipStatus);
        StubServer.get("/cx/vipInsertSwitch", PayApi::vipInsertSwitch);
        StubServer.post("/cx/vipSubsidy", PayApi::vipSubsidy);
        StubServer.get("/cx/monthly/check", PayApi::monthlyCheck);
        StubServer.get("/cx/chapter/buyStatus", PayApi::buyStatus);
        StubServer.post("/cx/chapter/buy", PayApi::buy);
    }

    private static JSONObject offer() {
        return Catalog.get().root().optJSONObject("vipOffer");
    }

    /** VipStatusBean: isVip 0, buyout 0, the VIP offer's prices; code 1 for an unknown book. */
    static Object vipStatus(StubServer.Req req) throws Exception {
        if (Catalog.get().book(req.param("bookid")) == null) {
            return StoreApi.code(1, "书籍不存在");
        }
        return StoreApi.code(0, "").put("isVip", 0).put("buyout", 0).put("chargeVipDate", 0)
                .put("vipPrice", offer().getInt("price")).put("vipMarkPrice", offer().getInt("markPrice"));
    }

    /** PrivilegeVipSwitchBean: the privilege price; no subsidy is open. */
    static Object vipInsertSwitch(StubServer.Req req) throws Exception {
        JSONObject data = new JSONObject()
                .put("privilege", new JSONObject().put("price", offer().getInt("privilegePrice")))
                .put("vipSubsidy", new JSONObject().put("open", 0))
                .put("vipSubsidyMonth", new JSONObject().put("open", 0));
        return StoreApi.code(0, "").put("data", data);
    }

    /** Records the report (bid, chid, price, time, userId) of a known chapter; grants nothing. */
    static Object vipSubsidy(StubServer.Req req) throws Exception {
        JSONObject book = Catalog.get().book(req.param("bid"));
        if (book == null || Catalog.get().chapter(book, req.param("chid")) == null) {
            return StoreApi.code(1, "章节不存在");
        }
        JSONObject report = new JSONObject(req.params);
        synchronized (Stores.class) {
            Stores.subsidies.add(report);
        }
        return StoreApi.code(0, "已记录").put("granted", 0);
    }

    static Object monthlyCheck(StubServer.Req req) throws Exception {
        return StoreApi.code(0, "").put("bookId", req.param("bookid")).put("monthly", 0).put("expireDate", 0);
    }

    /** bought 0; price: the book's chapter price for its VIP chapters, 0 for free ones. */
    static Object buyStatus(StubServer.Req req) throws Exception {
        JSONObject book = BookApi.requireBook(req);
        JSONObject chapter = Catalog.get().chapter(book, req.param("chapterid"));
        if (chapter == null) {
            throw new StubServer.NotFound("no chapter " + req.param("chapterid"));
        }
        return StoreApi.code(0, "").put("bought", 0)
                .put("price", chapter.getBoolean("vipChapter") ? book.optInt("price") : 0);
    }

    static Object buy(StubServer.Req req) throws Exception {
        return StoreApi.code(1, "支付未开通").put("bought", 0);
    }
}
