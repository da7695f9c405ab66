/*
 * Tests FileCache's static text helpers (charset detection and folding, chapter scanning with
 * offsets, line indexing) and its URL cache, which is filled from a local HttpServer. The cache is
 * static and outlives each test, so tearDown stops any server, clears the cache and removes the
 * IXNEREN_CACHE path after every test.
 */
package com.ixneren.reader.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class FileCacheTest {

    private HttpServer server;

    @After
    public void tearDown() {
        // Only the URL test creates a server, so it is null in the others; stop(0) closes it
        // without waiting for exchanges to finish.
        if (server != null) server.stop(0);
        FileCache.clearCache();
        // File.delete removes a directory only when it is empty, so this runs after clearCache.
        new File("IXNEREN_CACHE").delete();
    }

    /**
     * Writes the text in the given charset to a temp file that is removed when the JVM exits, so
     * each test reads real encoded bytes.
     */
    private File txt(String text, String charset) throws Exception {
        File f = File.createTempFile("book", ".txt");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(charset));
        }
        return f;
    }

    /**
     * Builds a preface line, then n headings "第i章 标题i", each followed by 40 body lines; n = 3
     * gives 1 + 3 × 41 = 124 lines.
     */
    private static String chapters(int n) {
        StringBuilder sb = new StringBuilder("序言\n");
        for (int i = 1; i <= n; i++) {
            sb.append("第").append(i).append("章 标题").append(i).append("\n");
            for (int k = 0; k < 40; k++) sb.append("这是正文的一行文字，讲述山与海的故事。\n");
        }
        return sb.toString();
    }

    @Test
    public void txtHelpersOnAGbkFile() throws Exception {
        String text = chapters(3);
        File f = txt(text, "GBK");
        // The detected name goes through normalizeCharset, so any name in the Chinese family is
        // folded to the "GBK" that is asserted.
        String cs = FileCache.normalizeCharset(FileCache.detectCharset(f.getPath()));
        assertEquals("GBK", cs);
        List<String> found = FileCache.findChapters(f.getPath(), cs);
        assertEquals(3, found.size());
        String first = found.get(0);
        assertTrue(first, first.startsWith("第1章 标题1"));
        // Each entry ends in ",offset", and that offset is a character index into the decoded
        // text: "序言\n" is 3 characters, so the first chapter must be at 3.
        int offset = Integer.parseInt(first.substring(first.lastIndexOf(',') + 1));
        assertEquals(text.indexOf("第1章"), offset);
        assertEquals("2,1,2,", FileCache.buildLineIndex(txt("ab\ncd\n\n", "UTF-8").getPath(), "UTF-8").toString());
    }

    @Test
    public void chapterOffsetsPastTheFirstBlockCountFromTheTextStart() throws Exception {
        String text = chapters(40);
        // Each body line is 20 characters, so 40 chapters give more than 32000 characters, and
        // later headings lie well past 20000.
        assertTrue(text.length() > 20000);
        File f = txt(text, "UTF-8");
        List<String> found = FileCache.findChapters(f.getPath(), "UTF-8");
        for (String entry : found) {
            // Takes the heading up to and including '章' (e.g. "第12章"), then looks it up with its
            // trailing space in the whole string.
            String title = entry.substring(0, entry.indexOf('章') + 1);
            int offset = Integer.parseInt(entry.substring(entry.lastIndexOf(',') + 1));
            assertEquals(entry, text.indexOf(title + " "), offset);
        }
    }

    @Test
    public void normalizeCharsetFoldsChineseFamilies() {
        for (String cs : Arrays.asList("GB18030", "ISO-2022-CN", "BIG5", "EUC-TW", "HZ-GB-2312")) {
            assertEquals(cs, "GBK", FileCache.normalizeCharset(cs));
        }
        // Null gives lower-case "gbk", while the folded names give upper-case "GBK"; UTF-8 passes
        // through unchanged.
        assertEquals("gbk", FileCache.normalizeCharset(null));
        assertEquals("UTF-8", FileCache.normalizeCharset("UTF-8"));
    }

    @Test
    public void urlCacheDownloadsReadsCountsAndClears() throws Exception {
        final byte[] body = new byte[300000];
        Arrays.fill(body, (byte) 'x');
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f.txt", ex -> {
            // Declares the full length, sends 1000 bytes, flushes, pauses 300 ms and then sends
            // the rest, so the download must keep reading through a stalled stream rather than
            // stop at the first chunk.
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body, 0, 1000);
            os.flush();
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            os.write(body, 1000, body.length - 1000);
            os.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.txt";

        FileCache.clearCache();
        FileCache.downloadToCache(url, true);
        // Every byte is ASCII 'x', so the cached text has exactly one character per byte, 300000
        // in all.
        assertEquals(body.length, FileCache.readCachedText(url).length());
        assertEquals("300k", FileCache.getCacheSize());

        FileCache.clearCache();
        // After clearing, the same URL reads as null and the size string drops to "0k".
        assertNull(FileCache.readCachedText(url));
        assertEquals("0k", FileCache.getCacheSize());
    }
}
