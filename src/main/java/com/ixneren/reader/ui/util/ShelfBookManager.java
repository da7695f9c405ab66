package com.ixneren.reader.ui.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.reader.util.BookGroupUtil;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.content.ContentPaths;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.db.ShelfBookDao;
import com.ixneren.readerapi.entity.AddShelfData;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.ShelfBookGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shelf as the grid shows it. Every change is written to the database at once, then the shelf
 * is loaded again and the callback told (on the main thread). The display list is the shelf ad
 * (if one arrived), the loose books and the non-empty groups, most recently read first, and the
 * add tile last.
 */
public class ShelfBookManager {

    public interface ShelfBookCallback {
        void refreshShelfData();
    }

    private static ShelfBookManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AddShelfData addTile = new AddShelfData();
    private ShelfBookCallback callback;
    private List<IBook> items = new ArrayList<>();
    private AdvertData advert;

    public static synchronized ShelfBookManager getInstance() {
        if (instance == null) {
            instance = new ShelfBookManager();
        }
        return instance;
    }

    /** A book opened in the reader (message 1283) becomes the most recently read one. */
    private final Handler openedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1283 && msg.obj instanceof ShelfBook) {
                CacheDatabase.getShelfBookDao().setLastReadTime(((ShelfBook) msg.obj).getBookId(), System.currentTimeMillis());
                loadBooks(false);
            }
        }
    };

    public void setCallback(ShelfBookCallback callback) {
        this.callback = callback;
        MessageCenter.addHandler(openedHandler);
    }

    /** Reads the shelf from the database, on a worker thread when async, then tells the callback. */
    public void loadBooks(boolean async) {
        Runnable load = new Runnable() {
            @Override
            public void run() {
                List<IBook> loaded = readShelf();
                synchronized (ShelfBookManager.this) {
                    items = loaded;
                }
                notifyCallback();
            }
        };
        if (async) {
            new Thread(load, "shelf_load").start();
        } else {
            load.run();
        }
    }

    public synchronized List<IBook> getBooks() {
        List<IBook> list = new ArrayList<>(items.size() + 2);
        if (advert != null) {
            list.add(advert);
        }
        list.addAll(items);
        list.add(addTile);
        return list;
    }

    /** The loaded group with its books; null when it is not on the shelf. */
    public synchronized ShelfBookGroup getGroup(String groupId) {
        for (IBook item : items) {
            if (item instanceof ShelfBookGroup && ((ShelfBookGroup) item).getGroupId().equals(groupId)) {
                return (ShelfBookGroup) item;
            }
        }
        return null;
    }

    public boolean isInShelf(String bookId) {
        return CacheDatabase.getShelfBookDao().isInShelf(bookId);
    }

    /** Puts the book on the shelf (in its own group, if it names one). */
    public void addBook(ShelfBook book) {
        CacheDatabase.getShelfBookDao().insert(book);
        loadBooks(false);
    }

    public void addBooks(List<ShelfBook> books) {
        ShelfBookDao dao = CacheDatabase.getShelfBookDao();
        for (ShelfBook book : books) {
            dao.insert(book);
        }
        loadBooks(false);
    }

    /**
     * Puts the books on the shelf in the group ("" = no group), each stored with its other fields
     * as given. The books themselves keep their old group id; the covers of the old and the new
     * groups are redrawn.
     */
    public void moveToGroup(List<ShelfBook> books, String groupId) {
        ShelfBookDao dao = CacheDatabase.getShelfBookDao();
        Set<String> touched = new HashSet<>();
        touched.add(groupId);
        for (ShelfBook book : books) {
            String old = book.getGroupId();
            touched.add(old);
            book.setGroupId(groupId);
            dao.insert(book);
            book.setGroupId(old);
        }
        for (String id : touched) {
            BookGroupUtil.refreshGroup(id);
        }
        loadBooks(false);
    }

    /** Writes the fields of a stored book. */
    public void updateBook(ShelfBook book) {
        CacheDatabase.getShelfBookDao().updateBook(book);
        loadBooks(false);
    }

    /**
     * Takes the books off the shelf. With onlyRemote their downloaded chapters stay on the device;
     * otherwise those are deleted too.
     */
    public void deleteBooks(List<ShelfBook> books, boolean onlyRemote) {
        ShelfBookDao dao = CacheDatabase.getShelfBookDao();
        Set<String> touched = new HashSet<>();
        for (ShelfBook book : books) {
            dao.delete(book.getBookId());
            touched.add(book.getGroupId());
            if (!onlyRemote) {
                ContentPaths.deleteBookFiles(book.getBookId());
            }
        }
        for (String id : touched) {
            BookGroupUtil.refreshGroup(id);
        }
        loadBooks(false);
    }

    /** An ad for the shelf's first tile arrived (message 1031). */
    public void setShelfAd(Object data) {
        if (data instanceof AdvertData) {
            synchronized (this) {
                advert = (AdvertData) data;
            }
            notifyCallback();
        }
    }

    /** There is no shelf ad (message 1032). */
    public void clearShelfAd() {
        synchronized (this) {
            advert = null;
        }
        notifyCallback();
    }

    /** The shelf screen is gone: no more callbacks, and its ad is dropped. */
    public synchronized void release() {
        callback = null;
        advert = null;
    }

    private List<IBook> readShelf() {
        List<ShelfBook> books = CacheDatabase.getShelfBookDao().getShelfBooks();
        Map<String, ShelfBookGroup> groups = new LinkedHashMap<>();
        for (ShelfBookGroup group : CacheDatabase.getShelfBookGroupDao().getGroups()) {
            groups.put(group.getGroupId(), group);
        }
        List<IBook> list = new ArrayList<>();
        for (ShelfBook book : books) {
            ShelfBookGroup group = TextUtils.isEmpty(book.getGroupId()) ? null : groups.get(book.getGroupId());
            if (group == null) {
                list.add(book);
            } else {
                if (group.getBooks().isEmpty()) {
                    list.add(group);
                }
                group.getBooks().add(book);
            }
        }
        Collections.sort(list, new Comparator<IBook>() {
            @Override
            public int compare(IBook a, IBook b) {
                long ta = time(a), tb = time(b);
                return ta > tb ? -1 : ta < tb ? 1 : 0;
            }
        });
        return list;
    }

    /** A book's last read time; a group's is its own or its newest book's, whichever is later. */
    private static long time(IBook item) {
        if (item instanceof ShelfBook) {
            return ((ShelfBook) item).getLastReadTime();
        }
        ShelfBookGroup group = (ShelfBookGroup) item;
        return Math.max(group.getLastReadTime(), group.getBooks().get(0).getLastReadTime());
    }

    private void notifyCallback() {
        final ShelfBookCallback cb = callback;
        if (cb == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cb.refreshShelfData();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.refreshShelfData();
                    }
                }
            });
        }
    }
}
