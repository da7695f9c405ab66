/*
 * Stands in for the two ad networks the app asks over HTTP itself:
 * POST /ayang/api takes a protobuf MobadsRequest (com.ads.utils.KsMobadsApi53) and answers a
 * MobadsResponse with as many ads as the slot asks for; POST /ttapi/ads takes the TT API's JSON
 * request and answers one ad for its slot. Trackers point at /ayang/track and /ttapi/track, which
 * record each hit (hits(), with the AYang requests); /ttapi/track answers {"code":20000} as the app's tracker chain expects.
 * Images and APKs come from AdApi's /ad/image/ and /ad/apk/.
 */
package stubserver;

import com.ads.utils.KsMobadsApi53;
import com.ads.utils.KsMobadsApi53.MaterialMeta.InteractionType;
import com.google.protobuf.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class OwnAdApi {
    private static final List<String> hits = new ArrayList<>();
    /** How long an AYang answer stays valid, in seconds. */
    public static int ayangTtlSeconds = 1800;

    private OwnAdApi() {
    }

    static void register() {
        synchronized (hits) {
            hits.clear();
        }
        StubServer.post("/ayang/api", OwnAdApi::ayang);
        StubServer.get("/ayang/track", OwnAdApi::track);
        StubServer.post("/ttapi/ads", OwnAdApi::ttApi);
        StubServer.get("/ttapi/track", OwnAdApi::track);
    }

    /** Tracker hits so far, as "path?query" strings. */
    public static List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    static JSONObject track(StubServer.Req req) throws Exception {
        synchronized (hits) {
            hits.add(req.path + "?ev=" + req.param("ev") + "&slot=" + req.param("slot") + "&n=" + req.param("n"));
        }
        return new JSONObject().put("code", 20000);
    }

    static StubServer.Reply ayang(StubServer.Req req) throws Exception {
        KsMobadsApi53.MobadsRequest request = KsMobadsApi53.MobadsRequest.parseFrom(new ByteArrayInputStream(req.body));
        KsMobadsApi53.AdSlot slot = request.getAdslot();
        String slotId = slot.getAdslotId();
        synchronized (hits) {
            hits.add(req.path + "?slot=" + slotId);
        }
        int width = slot.getAdslotSize().getWidth() > 0 ? slot.getAdslotSize().getWidth() : 640;
        int height = slot.getAdslotSize().getHeight() > 0 ? slot.getAdslotSize().getHeight() : 320;
        KsMobadsApi53.MobadsResponse.Builder response = KsMobadsApi53.MobadsResponse.newBuilder()
                .setRequestId(request.getRequestId())
                .setExpirationTime(System.currentTimeMillis() / 1000 + ayangTtlSeconds);
        if (slotId.isEmpty()) {
            response.setErrorCode(100);
        }
        for (int n = 1; !slotId.isEmpty() && n <= Math.max(1, slot.getAds()); n++) {
            String q = "slot=" + slotId + "&n=" + n;
            String name = "AYANG_" + slotId + "_" + n + "_";
            // odd ads open a page, even ones download an app
            boolean download = n % 2 == 0;
            KsMobadsApi53.MaterialMeta.Builder meta = KsMobadsApi53.MaterialMeta.newBuilder()
                    .setCreativeType(KsMobadsApi53.MaterialMeta.CreativeType.IMAGE)
                    .setInteractionType(download ? InteractionType.DOWNLOAD : InteractionType.SURFING)
                    .addWinNoticeUrl(req.abs("/ayang/track?ev=show&" + q))
                    .setClickUrl(req.abs(download ? "/ad/apk/" + name + "app.apk" : "/ad/landing?sdk=AYANG&" + q))
                    .setTitle(ByteString.copyFromUtf8("阿杨推荐" + n))
                    .addDescription(ByteString.copyFromUtf8("广告位" + slotId + "的第" + n + "条广告"))
                    .addIconSrc(req.abs("/ad/image/" + name + "icon.png"))
                    .addImageSrc(req.abs("/ad/image/" + name + (height <= 100 ? "banner" : "img") + ".png"))
                    .setMaterialWidth(width)
                    .setMaterialHeight(height);
            if (download) {
                meta.setAppPackage("com.stub.ayang.app" + n).setAppSize(1024);
            }
            response.addAds(KsMobadsApi53.Ad.newBuilder()
                    .addAdTracking(KsMobadsApi53.Tracking.newBuilder()
                            .setTrackingEvent(KsMobadsApi53.Tracking.TrackingEvent.AD_CLICK)
                            .addTrackingUrl(req.abs("/ayang/track?ev=click&" + q)))
                    .addMetaGroup(meta));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.build().writeTo(out);
        return new StubServer.Reply(200, "application/x-protobuf", out.toByteArray());
    }

    static JSONObject ttApi(StubServer.Req req) throws Exception {
        JSONObject request = new JSONObject(req.bodyText());
        JSONObject slot = request.getJSONArray("adslots").getJSONObject(0);
        String slotId = slot.optString("id");
        if (slotId.isEmpty()) {
            return new JSONObject().put("code", 40001).put("request_id", request.optString("request_id"));
        }
        String q = "slot=" + slotId + "&n=";
        String name = "TTAPI_" + slotId + "_1_";
        // adtype 1 banner, 3 splash, 5 feed / insert (three images for an insert, 690 wide)
        int adtype = slot.optInt("adtype");
        JSONObject size = slot.getJSONArray("accepted_size").optJSONObject(0);
        boolean group = adtype == 5 && size != null && size.optInt("width") == 690;
        String kind = adtype == 1 ? "banner" : adtype == 3 ? "splash" : "img";
        JSONArray images = new JSONArray();
        for (int i = 1; i <= (group ? 3 : 1); i++) {
            images.put(req.abs("/ad/image/" + name + kind + (group ? i : "") + ".png"));
        }
        // the slot picks how a click is handled: 4 download, 3 web page, 2 outside browser
        int interaction = 2 + Math.abs(slotId.hashCode()) % 3;
        JSONObject ad = new JSONObject()
                .put("ad_id", slotId + "_1")
                .put("title", "头条推荐")
                .put("description", "广告位" + slotId + "的广告")
                .put("icon_url", req.abs("/ad/image/" + name + "icon.png"))
                .put("image_urls", images)
                .put("image_mode", group ? 4 : 3)
                .put("interaction_type", interaction)
                .put("click_url", req.abs("/ad/landing?sdk=TT_API&" + q + "1"))
                .put("download_url", interaction == 4 ? req.abs("/ad/apk/" + name + "app.apk") : "")
                .put("show_urls", new JSONArray().put(req.abs("/ttapi/track?ev=show&" + q + "1")).put(req.abs("/ttapi/track?ev=show&" + q + "2")))
                .put("click_urls", new JSONArray().put(req.abs("/ttapi/track?ev=click&" + q + "1")).put(req.abs("/ttapi/track?ev=click&" + q + "2")));
        return new JSONObject().put("code", 20000).put("request_id", request.optString("request_id"))
                .put("ads", new JSONArray().put(ad));
    }
}
