package com.ixneren.readerapi.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Movie;
import android.text.TextUtils;

import com.ixneren.readerapi.common.GlobalConstants;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: stream reading, asset and file copies, and the ad GIF cache under
 * GlobalConstants.GIF_PATH (one file per URL, named after the URL's last path segment).
 */
public class FileUtil {

    /** Reads the whole stream as UTF-8 text; the stream is left open. */
    public static String readInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    /**
     * Copies every file of the asset folder assetDir into destDir, adding ext to each name that
     * doesn't end with it yet. Sub-folders are copied the same way.
     */
    public static void copyAssetDir(Context context, String assetDir, String destDir, String ext) throws IOException {
        AssetManager assets = context.getAssets();
        String[] names = assets.list(assetDir);
        if (names == null) {
            return;
        }
        File dir = new File(destDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        for (String name : names) {
            String path = assetDir + "/" + name;
            String[] children = assets.list(path);
            if (children != null && children.length > 0) {
                copyAssetDir(context, path, destDir + "/" + name, ext);
                continue;
            }
            String target = TextUtils.isEmpty(ext) || name.endsWith(ext) ? name : name + ext;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assets.open(path);
                out = new FileOutputStream(new File(dir, target));
                copy(in, out);
            } finally {
                close(in);
                close(out);
            }
        }
    }

    /** Copies the file src to dir/name; false when src is missing or the copy fails. */
    public static boolean copyFile(String src, String dir, String name) {
        File from = new File(src);
        if (!from.isFile()) {
            return false;
        }
        File to = new File(dir, name);
        if (!to.getParentFile().exists() && !to.getParentFile().mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            copy(in, out);
            return true;
        } catch (IOException e) {
            Logger.error("FileUtil", "copy " + src + " failed: " + e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isGifUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.toLowerCase().endsWith(".gif");
    }

    /** The cache file of a GIF URL, as AdvertManager.downloadGif names it. */
    public static String getGifPath(String url) {
        return GlobalConstants.GIF_PATH + "/" + url.substring(url.lastIndexOf("/") + 1);
    }

    public static boolean isGifCached(String url) {
        return !TextUtils.isEmpty(url) && new File(getGifPath(url)).length() > 0;
    }

    /** The cached GIF decoded as a Movie, or null when it is missing or can't be decoded. */
    public static Movie loadGifMovie(String url) {
        if (!isGifCached(url)) {
            return null;
        }
        try {
            return Movie.decodeFile(getGifPath(url));
        } catch (Throwable e) {
            Logger.error("FileUtil", "decode gif failed: " + e);
            return null;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        out.flush();
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
