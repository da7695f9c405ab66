/*
 * Persists Strings and Serializable values by Java serialization, one file per key in a data_cache
 * folder under the app's internal files directory. get hands out one shared instance and replaces
 * it whenever the resolved folder differs from the one it holds. put writes to a .tmp sibling and
 * renames it over the key's file; getAsObject reads that file back; remove deletes it. All file
 * access runs inside methods synchronized on the instance.
 */
package com.ixneren.readerapi.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;

/**
 * A file-backed key/value store of Strings and Serializable objects, one file per key in the
 * app's files folder. Values survive the process.
 */
public class DataCache {
    /**
     * The shared store. It is rebuilt only when a context's files folder resolves to another path.
     */
    private static DataCache instance;
    private final File dir;

    private DataCache(File dir) {
        this.dir = dir;
    }

    public static synchronized DataCache get(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "data_cache");
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new DataCache(dir);
        }
        return instance;
    }

    /** Stores value under key; a null value removes the key. */
    public synchronized void put(String key, Serializable value) {
        // A null value means delete, so getAsObject returns null afterwards.
        if (value == null) {
            remove(key);
            return;
        }
        // When the folder can't be made, the call returns without writing or logging.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = file(key);
        File tmp = new File(dir, file.getName() + ".tmp");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(tmp));
            out.writeObject(value);
            // The stream is closed before the rename so every byte is on disk. Setting out to null
            // keeps the finally block from closing it a second time.
            out.close();
            out = null;
            // renameTo may refuse to replace an existing file, so the old file is deleted and the
            // rename is tried once more.
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
        } catch (Exception e) {
            Logger.error("DataCache", "put " + key + " failed: " + e);
            // A failure here happens before any rename, so the previous value stays readable.
            tmp.delete();
        } finally {
            FileUtil.close(out);
        }
    }

    /** The object stored under key, or null when there is none or it can't be read. */
    public synchronized Object getAsObject(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            Logger.error("DataCache", "read " + key + " failed: " + e);
            return null;
        } finally {
            FileUtil.close(in);
        }
    }

    /** The String stored under key, or null. */
    public String getAsString(String key) {
        Object value = getAsObject(key);
        return value instanceof String ? (String) value : null;
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }

    private File file(String key) {
        // String.valueOf turns a null key into "null", so a null key and the key "null" share one
        // file.
        return new File(dir, md5(String.valueOf(key)));
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps a byte such as -1 printing as "ff" rather than the
                // sign-extended "ffffffff", so each of the 16 digest bytes gives two characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // When MD5 or UTF-8 is unavailable, the name falls back to the hex of hashCode, which
            // is shorter and can collide.
            return Integer.toHexString(text.hashCode());
        }
    }
}
