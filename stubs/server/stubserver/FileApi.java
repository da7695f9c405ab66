/*
 * Stands in for the maker's file hosts: /img/NAME serves the placeholder PNGs in img/ beside this
 * class (covers, banners, ads, share image); /download/NAME.apk serves a small package file
 * built for that name.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class FileApi {
    private FileApi() {
    }

    static void register() {
        StubServer.prefix("/img/", FileApi::image);
        StubServer.prefix("/download/", FileApi::apk);
    }

    static Object image(StubServer.Req req) throws Exception {
        String name = req.path.substring("/img/".length());
        InputStream in = name.matches("[A-Za-z0-9_.-]+") ? FileApi.class.getResourceAsStream("img/" + name) : null;
        if (in == null) {
            throw new StubServer.NotFound("no image " + name);
        }
        return new StubServer.Reply(200, "image/png", StubServer.readAll(in));
    }

    /** A zip (an APK's container) holding a manifest placeholder that names the package. */
    static Object apk(StubServer.Req req) throws Exception {
        String name = req.path.substring("/download/".length());
        if (!name.matches("[A-Za-z0-9_.-]+\\.apk")) {
            throw new StubServer.NotFound("no download " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            String pkg = name.substring(0, name.length() - 4);
            zip.write(("<manifest package=\"" + pkg + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new StubServer.Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
    }
}
