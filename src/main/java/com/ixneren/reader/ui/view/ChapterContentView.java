/*
 * bindBook copies the chapter list from the reading engine's open book into a list shown by an
 * inline adapter. It keeps the given shelf book and current chapter for the row highlight and for
 * taps. Rows come only from the live reader model, so the view has rows only while that same book
 * is open. A tap hands the book and the tapped chapter's id to ReaderNavigator.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.SOURCE_TYPE;
import com.ixneren.readerapi.entity.ShelfBook;
import com.mianfeia.book.R;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.formats.IChapterReadBook;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue page of the reader's drawer: the open book's chapters, the one being read marked;
 * a tap opens the reader at that chapter.
 */
public class ChapterContentView extends ListView implements AdapterView.OnItemClickListener {
    private final Activity activity;
    private final List<Chapter> chapters = new ArrayList<>();
    private ShelfBook book;
    private Chapter current;

    public ChapterContentView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOnItemClickListener(this);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return chapters.size();
            }

            @Override
            public Object getItem(int position) {
                return chapters.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids are positions, which change whenever bindBook reloads the list.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) convertView;
                if (view == null) {
                    view = new TextView(getContext());
                    int padding = (int) (14 * getResources().getDisplayMetrics().density);
                    view.setPadding(padding, padding, padding, padding);
                }
                Chapter chapter = chapters.get(position);
                view.setText(chapter.isVipChapter() ? chapter.getName() + "  VIP" : chapter.getName());
                // The reading chapter is matched by id, so a different Chapter object for the same
                // chapter is still highlighted.
                boolean reading = current != null && chapter.getId().equals(current.getId());
                view.setTextColor(reading ? getResources().getColor(R.color.orange_font) : Color.DKGRAY);
                return view;
            }
        });
    }

    /** Lists the book's chapters when it is the book open in the reader. */
    public void bindBook(ShelfBook book, Chapter current) {
        this.book = book;
        this.current = current;
        chapters.clear();
        FBReaderApp reader = (FBReaderApp) FBReaderApp.Instance();
        // The shelf book's id must equal that of the book the engine has open; any other book, or
        // no open model, leaves the list empty.
        if (book != null && reader != null && reader.Model != null && reader.Model.Book.File.getShelfBook() != null
                && book.getBookId().equals(reader.Model.Book.File.getShelfBook().getBookId())) {
            // The open model's book is cast to IChapterReadBook to reach its chapter reader.
            chapters.addAll(((IChapterReadBook) reader.Model.Book).getReader().getChapters());
        }
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        // indexOf compares with equals. For example, a current chapter at index 12 scrolls row 12
        // into view, while a null or unlisted current gives -1 and falls back to the top.
        setSelection(Math.max(0, chapters.indexOf(current)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ReaderNavigator.startReaderWithType(activity, book, chapters.get(position).getId(), SOURCE_TYPE.ST_BOOKDIRECTORY);
    }
}
