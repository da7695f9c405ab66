/*
 * setData loads one shelf book's bookmarks from the SQLite books database into a list, which an
 * inline adapter renders as plain text rows. The stored book and list are shared by the click
 * handlers. A tap builds a reader intent positioned at the bookmark. A confirmed long press
 * deletes the bookmark from the database and from the open reader's model, then calls setData
 * again to reload. setData must run before any tap, since both handlers use the stored book.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.dialog.SampleConfirmDialog;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.entity.SOURCE_TYPE;
import com.ixneren.readerapi.entity.ShelfBook;
import com.mianfeia.book.R;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmark page of the reader's drawer: the book's bookmarks, newest first. A tap opens the
 * reader at the bookmark; a long press offers to delete it.
 */
public class BookmarkView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final Activity activity;
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private ShelfBook book;

    public BookmarkView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return bookmarks.size();
            }

            @Override
            public Object getItem(int position) {
                return bookmarks.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids are the bookmark's own database id, not its position.
                return bookmarks.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) convertView;
                if (view == null) {
                    view = new TextView(BookmarkView.this.activity);
                    // 14 dp in pixels: at density 2.0 the padding is 28 px on each side.
                    int padding = (int) (14 * getResources().getDisplayMetrics().density);
                    view.setPadding(padding, padding, padding, padding);
                    view.setTextColor(Color.DKGRAY);
                }
                Bookmark bookmark = bookmarks.get(position);
                // Each row shows the chapter name and creation time on one line, with the bookmark
                // text below.
                view.setText(bookmark.getChapterName() + "  " + DateFormat.format("yyyy-MM-dd HH:mm", bookmark.getCreationTime())
                        + "\n" + bookmark.getText());
                return view;
            }
        });
    }

    public void setData(ShelfBook book) {
        this.book = book;
        bookmarks.clear();
        SQLiteBooksDatabase db = SQLiteBooksDatabase.Instance();
        // Without a book or an open database the list stays empty and the view shows no rows.
        if (book != null && db != null) {
            bookmarks.addAll(db.loadBookmarks(book.getBookId()));
        }
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bookmark bookmark = bookmarks.get(position);
        // The bookmark's tag is passed as the chapter. The intent must carry a ReadIntent under
        // ChapterIntent, whose start position is then set to the bookmark, and setClass makes
        // ReadActivity the target whatever the builder chose.
        Intent intent = ReaderNavigator.buildReaderIntent(bookmark.getTag(), book, SOURCE_TYPE.ST_BOOKDIRECTORY, false);
        ((ReadIntent) intent.getSerializableExtra("ChapterIntent")).setStartPosition(bookmark);
        intent.setClass(activity, com.ixneren.reader.ui.ReadActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Bookmark bookmark = bookmarks.get(position);
        SampleConfirmDialog.newInstance(null, "删除这个书签？", "取消", "删除",
                getResources().getColor(R.color.gray_cc), new SampleConfirmDialog.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        SQLiteBooksDatabase.Instance().deleteBookmark(bookmark);
                        FBReaderApp reader = (FBReaderApp) FBReaderApp.Instance();
                        // While a book is open, the reader engine keeps its own bookmark list;
                        // removing the bookmark there and repainting makes the open view drop it
                        // as well.
                        if (reader != null && reader.Model != null) {
                            reader.Model.getAllBookmarks().remove(bookmark);
                            reader.getViewWidget().repaint();
                        }
                        setData(book);
                    }
                }).show(activity);
        // Returning true consumes the long press, so the item click does not also fire.
        return true;
    }
}
