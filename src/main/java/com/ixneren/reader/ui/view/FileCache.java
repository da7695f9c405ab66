/*
 * Keeps content as files in one folder, each named by the 32-character MD5 hex of its URL, and
 * adds helpers that inspect local text files for a reader. All methods are static and share only
 * the folder path. Writers such as cacheStream, writeCachedText, appendCachedLine and the two
 * download methods call ensureCacheDir, while readCachedText, readCachedLines and
 * readCachedTextJoined skip it and report a miss when the file is absent. Text from
 * writeCachedText is read back as UTF-8 by readCachedText, whereas appendCachedLine,
 * readCachedLines and readCachedTextJoined use the platform default charset through FileWriter and
 * FileReader. The remaining methods take a plain file path and an encoding name.
 */
package com.ixneren.reader.ui.view;

import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class FileCache {

    /**
     * A relative path, resolved against the process working directory. It ends with "/", so
     * CACHE_DIR + md5(url) names a file inside the folder.
     */
    private static final String CACHE_DIR = "IXNEREN_CACHE/";

    // 确认原始内容缓存目录存在
    public static boolean ensureCacheDir() {
        // Returns true at once when the path exists; otherwise mkdirs reports whether the folder
        // and any missing parents were created.
        File dir = new File(CACHE_DIR);
        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return true;
        }
    }

    // 以URL为Key读取原始内容缓存
    public static InputStream openCachedStream(String url) {
        // Returns null when the folder cannot be made, the file is absent or opening fails; a
        // non-null stream belongs to the caller, who must close it.
        if(ensureCacheDir()) {
            String fileName = md5(url);
            File file = new File(CACHE_DIR + fileName);
            if (file.exists()) {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // 以URL为Key写入原始内容缓存
    public static InputStream cacheStream(String url, InputStream inputStream) {
        // If the folder cannot be made, the original stream is returned untouched and nothing is
        // cached.
        if(ensureCacheDir()){
            String fileName = md5(url);
            try {
                File file = new File(CACHE_DIR + fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opening without append truncates any earlier copy, so caching the same URL twice
                // keeps only the latest content.
                FileOutputStream outputStream = new FileOutputStream(file);
                int temp;
                // Copies one byte per read call until read returns -1 at the end of the stream.
                do {
                    temp = inputStream.read();
                    if (temp != -1) {
                        outputStream.write(temp);
                    }
                } while (temp != -1);

                // The caller's stream is closed here and replaced by a fresh stream over the
                // written file, which the caller must close instead; on any exception the result
                // is null.
                inputStream.close();
                outputStream.flush();
                outputStream.close();
                inputStream = new FileInputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
                inputStream = null;
            }

        }
        return inputStream;
    }

    // 对URL进行MD5加密，取加密后32位字符串作为缓存文件名
    public static String md5(String url) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // Hashing the UTF-8 bytes of the URL gives 16 bytes and so 32 hex characters; a null
            // url throws inside the try and the method returns null.
            digest.update(url.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xff turns a negative byte into 0 to 255, so byte -1 becomes 255
                // and prints as "ff".
                int val = messageDigest[i] & 0xff;
                String hashText = Integer.toHexString(val);
                // Single-digit values are zero-padded so each byte takes two characters: 10 gives
                // "a", written as "0a".
                if (hashText.length() == 1) {
                    hexString.append("0" + hashText);
                } else {
                    hexString.append(hashText);
                }
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the direct entries of the folder but keeps the folder itself; delete results are
     * ignored, so a non-empty subfolder stays.
     */
    public static void clearCache() {
        File dir = new File(CACHE_DIR);
        if (dir.exists() && dir.isDirectory()) {
            File[] list = dir.listFiles();
            for (int i = 0; list != null && i < list.length; i++) {
                list[i].delete();
            }
        }
    }

    /**
     * Sums the lengths of the direct entries only and formats them in decimal units, truncating:
     * 999 bytes give "0k", 1500 give "1k", 2,500,000 give "2m".
     */
    public static String getCacheSize() {
        File dir = new File(CACHE_DIR);
        long size = 0;
        if (dir.exists() && dir.isDirectory()) {
            File[] list = dir.listFiles();
            for (int i = 0; list != null && i < list.length; i++) {
                size += list[i].length();
            }
        }
        if (size < 1000) {
            return "0k";
        } else if (size < 1000 * 1000) {
            return (size / 1000) + "k";
        } else {
            return (size / (1000 * 1000)) + "m";
        }
    }

    // 以URL为Key读取文本内容缓存
    public static String readCachedText(String url) {
        // Does not call ensureCacheDir, so a missing folder or file simply returns null.
        String fileName = md5(url);
        File file = new File(CACHE_DIR + fileName);
        if (file.exists() && (System.currentTimeMillis() - file.lastModified()) < Long.MAX_VALUE) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The buffer is sized from the file length, and the loop repeats because one read
                // may return fewer bytes than asked for; it stops early if the stream ends.
                byte[] buffer = new byte[(int) file.length()];
                int offset = 0;
                while (offset < buffer.length) {
                    int read = fis.read(buffer, offset, buffer.length - offset);
                    if (read < 0) {
                        break;
                    }
                    offset += read;
                }
                // Decodes as UTF-8, the charset writeCachedText uses.
                return new String(buffer, 0, buffer.length, "UTF-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            return null;
        }
    }

    // 以URL为Key写入文本内容缓存
    public static void writeCachedText(String url, String text, boolean append) {
        if(ensureCacheDir()){
            String fileName = md5(url);
            File file = new File(CACHE_DIR + fileName);
            try {
                // With append false the file is truncated first; with true the UTF-8 bytes are
                // added at the end; errors are printed and otherwise ignored.
                FileOutputStream fos = new FileOutputStream(file, append);
                fos.write(text.getBytes("UTF-8"));
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 以URL为Key把一行内容附加到文本
    public static void appendCachedLine(String url, String text, boolean append) {
        if(ensureCacheDir()) {
            String fileName = md5(url);
            File file = new File(CACHE_DIR + fileName);
            try {
                // FileWriter uses the platform default charset, not UTF-8; with append false the
                // file ends up holding only this one line.
                BufferedWriter fileWriter = new BufferedWriter(new FileWriter(file, append));
                // Each call ends with a newline, so every appended text becomes its own line for
                // readCachedLines.
                fileWriter.write(text+"\n");
                fileWriter.flush();
                fileWriter.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 以URL为Key读取多行内容缓存
    public static List<String> readCachedLines(String url) {
        // Always returns a list, empty when the file is missing or unreadable.
        List<String> list = new ArrayList<String>();
        String fileName = md5(url);
        File file = new File(CACHE_DIR + fileName);
        if(file.exists()){
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line = bufferedReader.readLine();
                while (line!=null) {
                    // Lines are trimmed and blank ones dropped, so "  a  \n\n b" yields the two
                    // entries "a" and "b".
                    line = line.trim();
                    if(!line.equals("")){
                        list.add(line);
                    }
                    line = bufferedReader.readLine();
                }
                bufferedReader.close();
                fileReader.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Uses the same MD5 name as the other URL methods; a missing file is ignored.
     */
    public static void deleteCache(String url){
        String fileName = md5(url);
        File file = new File(CACHE_DIR + fileName);
        if(file.exists()){
            file.delete();
        }
    }

    public static void downloadToCache(String imgUrl,boolean refresh) {
        try {
            String fileName = md5(imgUrl);
            String filePath = CACHE_DIR+fileName;
            File file = new File(filePath);
            // Without refresh an existing file counts as already downloaded and no connection is
            // made; with refresh the file is overwritten.
            if(!refresh && file.exists()) return;
            // The result is ignored; if the folder is missing, the FileOutputStream below throws
            // an IOException, which is caught and printed.
            ensureCacheDir();
            URL url = new URL(imgUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            // Saved under the hashed URL name, so openCachedStream with the same URL can open it
            // later.
            FileOutputStream out=new FileOutputStream(filePath);
            BufferedInputStream in = new BufferedInputStream(is);
            // 保存文件
            int c;
            while((c = in.read()) != -1) {
                out.write( c );
            }
            out.flush();
            out.close();
            in.close();
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void downloadToFile(String imgUrl,String fileName,boolean refresh) {
        try {
            // Unlike downloadToCache, the name is used as given rather than hashed, so the
            // URL-keyed readers do not find this file by its URL.
            String filePath = CACHE_DIR+fileName;
            File file = new File(filePath);
            if(!refresh && file.exists()) return;
            ensureCacheDir();
            URL url = new URL(imgUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            FileOutputStream out=new FileOutputStream(filePath);
            BufferedInputStream in = new BufferedInputStream(is);
            // 保存文件
            int c;
            while((c = in.read()) != -1) {
                out.write( c );
            }
            out.flush();
            out.close();
            in.close();
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 以URL为Key读取多行内容缓存
    public static String readCachedTextJoined(String url) {
        // Returns "" rather than null when the file is missing or cannot be read.
        String ret = "";
        String fileName = md5(url);

        File file = new File(CACHE_DIR + fileName);
        if(file.exists()){
            StringBuffer sb = new StringBuffer();
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line = bufferedReader.readLine();
                while (line!=null) {
                    line = line.trim();

                    // Lines are trimmed and joined with no separator, so "a\n b \n\nc" becomes
                    // "abc".
                    if(!line.equals("")){
                        sb.append(line);
                    }
                    line = bufferedReader.readLine();
                }
                ret = sb.toString();
                bufferedReader.close();
                fileReader.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static String detectCharset(String filePath) {
        // Feeds 4096-byte chunks to the detector until it reports done or the file ends; dataEnd
        // then tells it no more data follows.
        byte[] buf = new byte[4096];
        FileInputStream fis;
        UniversalDetector detector;
        String ret = "";
        try {
            fis = new FileInputStream(filePath);
            detector = new UniversalDetector(null);

            int nread;
            while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();

            // Can be null when no charset was recognised; an I/O error leaves the empty string.
            ret = detector.getDetectedCharset();

            detector.reset();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
    public  static  String normalizeCharset(String charset)
    {
        // null becomes lowercase "gbk", the five listed names become "GBK", and any other name,
        // including the empty string from a failed detectCharset, is returned unchanged.
        if (charset == null) {
            charset = "gbk";
        } else if (charset.equals("GB18030") || charset.equals("ISO-2022-CN") || charset.equals("BIG5") || charset.equals("EUC-TW")|| charset.equals("HZ-GB-2312")) {
            charset = "GBK";
        }
        return charset;
    }
    public static int fileSize(String filePath) {
        int size = 0;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // On a freshly opened FileInputStream, available() gives the bytes left, here the
            // whole file length; a missing file gives 0.
            size = fis.available();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }
    public static int countFittingChars(long startLine,String filePath,String encoding,int width,int height,int lineSpace,float fontSize,Paint paint) {
        try {
            int fittingChars = 0;
            FileInputStream fis = new FileInputStream(filePath);
            int size = fis.available();
            InputStreamReader read = new InputStreamReader(fis,encoding);
            BufferedReader bufferedReader = new BufferedReader(read);
            System.out.println("===========================\u534e\u4e3d\u7684\u5206\u5272\u7ebf===================================");
            String data = "";

            char[] chars = new char[size];
            bufferedReader.read(chars, 0, size);
            for (int ch=0;ch<size;ch++) {
                data = String.valueOf(chars[ch]);
                float[] width_common = new float[1];
                paint.getTextWidths(data, width_common);
                float len = paint.measureText(data);

                Rect bounds = new Rect();
                paint.getTextBounds(data, 0, 1, bounds);//获取字符的高度 fontHeight

                // The counter grows for every character with no width test, so the result is the
                // smaller of size and 200: a 150-byte file gives 150, a 5000-byte file gives 200,
                // and any exception gives 0.
                fittingChars++;
                int fontWidth = (int) Math.ceil(width_common[0]);

                if(fittingChars==200) break;
            }


            bufferedReader.close();
            return fittingChars;
        } catch (UnsupportedCharsetException e1) {
        } catch (Exception e) {
            System.out.println("Java Error!!!!!!!!!!");
            e.printStackTrace();
        }
        return 0;
    }
    public static StringBuffer buildLineIndex(String filePath,String encoding){
        StringBuffer sb = null;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            int size = fis.available();
            InputStreamReader read = new InputStreamReader(fis,encoding);
            BufferedReader bufferedReader = new BufferedReader(read);
            sb = new StringBuffer();
            char[] chars = new char[size];
            bufferedReader.read(chars, 0, size);
            // textRun and newlineRun count the current run of ordinary characters and of '\n'; a
            // run is written only when a character of the other kind starts, so "ab\n\nc" gives
            // "2,2,".
            int textRun=0;
            int newlineRun=0;
            for (int ch=0;ch<size;ch++) {
                if(chars[ch] == '\n'){
                    if(textRun>0){
                        sb.append(textRun+",");
                        textRun=0;
                    }
                    ++newlineRun;
                }else{
                    if(newlineRun>0){
                        sb.append(newlineRun+",");
                        newlineRun=0;
                    }
                    ++textRun;
                }
            }

        } catch (Exception e) {
            // Any failure, such as a missing file or unknown encoding, yields null rather than a
            // partial buffer.
            return null;
        }
        return sb;
    }

    /**
     * Scans text in blocks of about 10000 characters and matches each block on its own. A title
     * split across a block boundary is not found; the last, shorter block is matched too. Each entry
     * is "match,offset", with the offset counted from the start of the text. Scanning stops once
     * exactly 50 entries are reached.
     */
    public static List<String> findChapters(String filePath,String encoding){
        List<String> chapters = new ArrayList<String>(2000);
        try {
            FileInputStream fis;
            fis = new FileInputStream(filePath);
            int size = fis.available();
            InputStreamReader read = new InputStreamReader(fis,encoding);
            BufferedReader bufferedReader = new BufferedReader(read);
            int sampleSize = 10000;
            StringBuffer sb = new StringBuffer(sampleSize);
            char[] chars = new char[size];
            bufferedReader.read(chars, 0, size);
            int ch=0;
            // chcnt is the offset of the current block's first character within the whole text,
            // added to each match start to make the recorded offset absolute.
            int chcnt = 0;
            for (ch=0;ch<size;ch++) {
                String data = String.valueOf(chars[ch]);
                sb = sb.append(data);
                // sampleSize is the last index of the current block and grows by 10000 each time:
                // for 25000 characters the blocks are 0 to 10000, 10001 to 20000 and 20001 to
                // 24999, and a match at start 5 in the second block is recorded at 10006.
                if( ch == sampleSize || ch == size - 1){
                    String sample = sb.toString();
                    // Compiled again for each block; a match needs two fixed characters with 1 to
                    // 10 characters between them, then whitespace, 1 to 10 characters outside a
                    // two-character set, then whitespace.
                    Pattern pattern = Pattern.compile("\u7b2c.{1,10}\u7ae0\\s[^\u5b57\u6570]{1,10}\\s");
                    Matcher matcher = pattern.matcher(sample);
                    while(matcher.find()){
                        chapters.add(matcher.group()+","+(chcnt+matcher.start()));
                    }
                    sampleSize += 10000;
                    chcnt = ch + 1;
                    sb = new StringBuffer(10000);
                }
                if(chapters.size()==50) break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

}
