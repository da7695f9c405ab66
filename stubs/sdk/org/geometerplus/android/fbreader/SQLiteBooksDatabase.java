// Stand-in for FBReader's org.geometerplus.android.fbreader.SQLiteBooksDatabase (reading engine):
// keeps bookmarks and each book's reading place in SQLite.
package org.geometerplus.android.fbreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.geometerplus.fbreader.library.Bookmark;

import java.util.ArrayList;
import java.util.List;

public final class SQLiteBooksDatabase extends SQLiteOpenHelper {
    private static SQLiteBooksDatabase ourInstance;

    public static SQLiteBooksDatabase Instance() {
        return ourInstance;
    }

    public SQLiteBooksDatabase(Context context, String instanceId) {
        super(context.getApplicationContext(), instanceId + "_books.db", null, 1);
        ourInstance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Bookmarks(bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT NOT NULL,"
                + " chapter_id TEXT, chapter_name TEXT, bookmark_text TEXT, creation_time INTEGER)");
        db.execSQL("CREATE TABLE BookState(book_id TEXT PRIMARY KEY, chapter_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Bookmark> loadBookmarks(String bookId) {
        final List<Bookmark> list = new ArrayList<Bookmark>();
        final Cursor cursor = getReadableDatabase().rawQuery("SELECT bookmark_id, chapter_id, chapter_name, bookmark_text,"
                + " creation_time FROM Bookmarks WHERE book_id = ? ORDER BY creation_time DESC, bookmark_id DESC", new String[]{bookId});
        try {
            while (cursor.moveToNext()) {
                final Bookmark bookmark = new Bookmark(bookId, cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
                bookmark.setId(cursor.getLong(0));
                list.add(bookmark);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void saveBookmark(Bookmark bookmark) {
        final ContentValues values = new ContentValues();
        values.put("book_id", bookmark.getBookId());
        values.put("chapter_id", bookmark.getTag());
        values.put("chapter_name", bookmark.getChapterName());
        values.put("bookmark_text", bookmark.getText());
        values.put("creation_time", bookmark.getCreationTime());
        bookmark.setId(getWritableDatabase().insert("Bookmarks", null, values));
    }

    public void deleteBookmark(Bookmark bookmark) {
        getWritableDatabase().delete("Bookmarks", "bookmark_id = ?", new String[]{String.valueOf(bookmark.getId())});
    }

    /** The chapter id last read in the book, or null. */
    public String loadReadingChapter(String bookId) {
        final Cursor cursor = getReadableDatabase().rawQuery("SELECT chapter_id FROM BookState WHERE book_id = ?", new String[]{bookId});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void storeReadingChapter(String bookId, String chapterId) {
        final ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("chapter_id", chapterId);
        getWritableDatabase().insertWithOnConflict("BookState", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
