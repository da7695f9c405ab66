/*
 * Stands in for the maker's ad server and for the ad networks' file hosts:
 * /cx/advert?advId=GG-n&type=prevId answers a slot's config from ads.json (beside this class;
 * {} when the slot has no ad), rotating through the slot's ads; /cx/advertReport (the app's show
 * and click reports) and /ad/track (the SDK stand-ins' own reports) are recorded in reports();
 * /ad/image/NAME.png makes a placeholder PNG (size by kind, colour by source);
 * /ad/landing is an ad's landing page; /ad/apk/NAME.apk a small APK-like file.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AdApi {
    private static final List<JSONObject> reports = new ArrayList<>();
    private static JSONObject slots;

    private AdApi() {
    }

    static void register() {
        synchronized (reports) {
            reports.clear();
        }
        StubServer.get("/cx/advert", AdApi::advert);
        StubServer.get("/cx/advertReport", AdApi::report);
        StubServer.get("/ad/track", AdApi::track);
        StubServer.get("/ad/landing", AdApi::landing);
        StubServer.prefix("/ad/image/", AdApi::image);
        StubServer.prefix("/ad/apk/", AdApi::apk);
    }

    /** What was reported so far: {"kind":"report",type,advId,adId,pageType,uid} or {"kind":"track",sdk,ev,slot}. */
    public static List<JSONObject> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    private static synchronized JSONObject slots() throws Exception {
        if (slots == null) {
            try (InputStream in = AdApi.class.getResourceAsStream("ads.json")) {
                slots = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8)).getJSONObject("slots");
            }
        }
        return slots;
    }

    static JSONObject advert(StubServer.Req req) throws Exception {
        String advId = req.param("advId");
        JSONArray ads = slots().optJSONArray(advId);
        if (ads == null || ads.length() == 0) {
            return new JSONObject();
        }
        int slotNo = Integer.parseInt(advId.substring(3));
        int prev = req.intParam("type", -1);
        int index = 0;
        for (int i = 0; i < ads.length(); i++) {
            if (slotNo * 10 + i + 1 == prev) {
                index = (i + 1) % ads.length();
            }
        }
        JSONObject ad = new JSONObject(ads.getJSONObject(index).toString());
        ad.put("advId", advId).put("id", slotNo * 10 + index + 1).put("adId", slotNo * 100 + index + 1);
        String name = "LOCAL_" + advId + "_" + (index + 1) + "_";
        if (ad.has("image")) {
            ad.put("imageUrl", req.abs("/ad/image/" + name + ad.remove("image") + ".png"));
        }
        if (ad.has("iconUrl")) {
            ad.put("iconUrl", req.abs("/ad/image/" + name + ad.getString("iconUrl") + ".png"));
        }
        if (ad.optString("quoteUrl").startsWith("/")) {
            ad.put("quoteUrl", req.abs(ad.getString("quoteUrl")));
        }
        return ad;
    }

    static JSONObject report(StubServer.Req req) throws Exception {
        record(new JSONObject().put("kind", "report").put("type", req.intParam("type", -1)).put("advId", req.param("advId"))
                .put("adId", req.intParam("adId", 0)).put("pageType", req.intParam("pageType", 0)).put("uid", req.userId()));
        return new JSONObject().put("code", 0);
    }

    static JSONObject track(StubServer.Req req) throws Exception {
        record(new JSONObject().put("kind", "track").put("sdk", req.param("sdk")).put("ev", req.param("ev"))
                .put("slot", req.param("slot")));
        return new JSONObject().put("code", 0);
    }

    private static void record(JSONObject o) {
        synchronized (reports) {
            reports.add(o);
        }
    }

    static String landing(StubServer.Req req) {
        return "<html><head><meta charset=\"utf-8\"><title>广告详情</title></head><body><h3>"
                + req.param("sdk") + " 广告</h3><p>广告位 " + req.param("slot") + "，第 " + req.param("n", "1")
                + " 条</p></body></html>";
    }

    /** NAME = SOURCE_SLOT_N_KIND (as the app and the SDK stand-ins build it). */
    static StubServer.Reply image(StubServer.Req req) throws Exception {
        String name = req.path.substring("/ad/image/".length()).replace(".png", "");
        String[] parts = name.split("_");
        String kind = parts[parts.length - 1];
        int w = 640, h = 320;
        if ("banner".equals(kind)) { h = 100; }
        else if ("icon".equals(kind) || "float".equals(kind)) { w = 96; h = 96; }
        else if ("splash".equals(kind)) { w = 540; h = 960; }
        else if ("popup".equals(kind)) { w = 480; h = 640; }
        int hash = parts[0].hashCode();
        int n = parts.length > 2 ? Math.abs(parts[parts.length - 2].hashCode()) : 0;
        int[] color = {80 + (hash & 0x7f), 80 + ((hash >> 8) & 0x7f), 80 + ((hash >> 16) & 0x7f)};
        return new StubServer.Reply(200, "image/png", png(w, h, color, n % 4));
    }

    /** A solid picture with a light band whose place (one of four) tells the ads of a source apart. */
    static byte[] png(int w, int h, int[] rgb, int band) throws Exception {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            boolean light = y * 4 / h == band;
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 3; c++) raw[p++] = (byte) (light ? 255 - (255 - rgb[c]) / 3 : rgb[c]);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** A small zip (an APK is one) naming the app it stands in for. */
    static StubServer.Reply apk(StubServer.Req req) throws Exception {
        String name = req.path.substring("/ad/apk/".length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<!-- stand-in app " + name + " -->\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new StubServer.Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
    }
}
