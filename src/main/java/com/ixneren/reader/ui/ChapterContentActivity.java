/*
 * Shows a book's catalogue as one flat list that mixes Volume header rows with Chapter rows.
 * onCreate resolves the book from the intent and finishes at once if there is no book id. load()
 * then asks VolumeManager for the volumes, which come back in onVolumesLoaded. The volumes are
 * kept in a field so the sort toggle can rebuild the rows in showVolumes without reloading. Only
 * Chapter rows are enabled, and a tap on one hands the book and chapter id to ReaderNavigator.
 */
package com.ixneren.reader.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.util.VolumeManager;
import com.ixneren.readerapi.content.ContentPaths;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.SOURCE_TYPE;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.Volume;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A book's catalogue: its volumes and chapters from the server (or the book folder), in order or
 * reversed. A chapter tap opens the reader at that chapter. The book comes as extra "book_data"
 * (ShelfBook) or as "bookId", "bookName", "authorPenname", "imageurl".
 */
public class ChapterContentActivity extends AnalyticsSupportedActivity implements VolumeManager.VolumeCallback {
    private ShelfBook book;
    private ListView listView;
    private EmptyView emptyView;
    private TextView infoView;
    private TextView sortView;
    private ChapterAdapter adapter;
    private List<Volume> volumes;
    private boolean reversed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A serialized ShelfBook takes precedence. The separate string extras are used only when
        // it is absent and a bookId is given, and a book built from them is marked Type_IxneRen.
        book = (ShelfBook) getIntent().getSerializableExtra("book_data");
        if (book == null && getIntent().getStringExtra("bookId") != null) {
            book = new ShelfBook();
            book.setBookId(getIntent().getStringExtra("bookId"));
            book.setBookName(getIntent().getStringExtra("bookName"));
            book.setAuthorName(getIntent().getStringExtra("authorPenname"));
            book.setBookImgUrl(getIntent().getStringExtra("imageurl"));
            book.setCustomBookType(IBook.BookType.Type_IxneRen);
        }
        // Finishing here, before setContentView, means no view is looked up; the return keeps the
        // rest of onCreate from running without a book.
        if (book == null || book.getBookId() == null || book.getBookId().isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.act_chapter_content_layout);
        // Without a book name, the generic catalogue title is used.
        initTitleBar(R.id.title_bar_view, book.getBookName() == null ? getString(R.string.txt_chapter_content) : book.getBookName());
        infoView = (TextView) findViewById(R.id.chapter_content_info_view);
        sortView = (TextView) findViewById(R.id.chapter_content_sort_view);
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle only reorders the volumes already held; it sends no request.
                reversed = !reversed;
                showVolumes();
            }
        });
        listView = (ListView) findViewById(R.id.chapter_content_list_view);
        adapter = new ChapterAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                // Header rows are disabled in the adapter, and this type check also keeps a volume
                // from ever reaching the reader.
                if (item instanceof Chapter) {
                    ReaderNavigator.startReaderWithType(ChapterContentActivity.this, book, ((Chapter) item).getId(), SOURCE_TYPE.ST_BOOKDIRECTORY);
                }
            }
        });
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setOnClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                // A tap retries only for error states; an empty catalogue stays as it is.
                if (type != EmptyView.EmptyViewType.NO_DATA) {
                    load();
                }
            }
        });
        load();
    }

    @Override
    public String getPageId() {
        return "ChapterContentActivity";
    }

    private void load() {
        // The empty view is hidden so an earlier error does not stay over the list while loading.
        emptyView.setVisibility(View.GONE);
        showLoading();
        VolumeManager.getInstance().loadVolumes(book.getBookId(), this);
    }

    @Override
    public void onVolumesLoaded(String bookId, List<Volume> result) {
        if (isFinishing()) {
            return;
        }
        dismissLoading();
        volumes = result;
        // Null means the load failed: with a network this shows a net error, without one the
        // no-network state. A non-null list with no chapters shows no-data. In every case
        // showVolumes still runs, so the count and list are reset, to 0 rows on failure.
        if (result == null) {
            emptyView.show(AppUtils.isNetworkAvailable() ? EmptyView.EmptyViewType.NET_ERR : EmptyView.EmptyViewType.NO_NET);
            emptyView.setVisibility(View.VISIBLE);
        } else if (VolumeManager.allChapters(result).isEmpty()) {
            emptyView.show(EmptyView.EmptyViewType.NO_DATA);
            emptyView.setVisibility(View.VISIBLE);
        }
        showVolumes();
    }

    /** Volume names head their chapters; reversed lists the last volume and chapter first. */
    private void showVolumes() {
        // Each volume is built as its own block (chapters copied, reversed if needed, then the
        // header put first), so a header always stays above its own chapters in both orders.
        List<Object> rows = new ArrayList<>();
        int count = 0;
        if (volumes != null) {
            for (Volume volume : volumes) {
                List<Object> part = new ArrayList<Object>(volume.getChapters());
                // The count covers chapters only and is taken before the header is added.
                count += part.size();
                if (reversed) {
                    Collections.reverse(part);
                }
                // A volume without a name gets no header row; its chapters join the list directly.
                if (volume.getName() != null && !volume.getName().isEmpty()) {
                    part.add(0, volume);
                }
                // Blocks are appended in order, or inserted at the front when reversed. Volumes
                // A(a1,a2) and B(b1) give A,a1,a2,B,b1 normally and B,b1,A,a2,a1 reversed.
                rows.addAll(reversed ? 0 : rows.size(), part);
            }
        }
        infoView.setText(getString(R.string.txt_chapter_count, count));
        sortView.setText(reversed ? R.string.txt_chapter_sort_asc : R.string.txt_chapter_sort_desc);
        adapter.setItems(rows);
    }

    private class ChapterAdapter extends BaseListAdapter<Object> {
        ChapterAdapter() {
            super(ChapterContentActivity.this);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only chapters respond to taps; volume headers are disabled.
            return getItem(position) instanceof Chapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused for both row kinds, so each branch below sets the
            // background, text colour and tag visibility again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_chapter_content_layout, parent, false);
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.item_chapter_name_view);
            TextView tagView = (TextView) convertView.findViewById(R.id.item_chapter_tag_view);
            Object item = getItem(position);
            if (item instanceof Volume) {
                convertView.setBackgroundResource(R.color.shelf_bg);
                nameView.setTextColor(getResources().getColor(R.color.shelf_text_gray));
                nameView.setText(((Volume) item).getName());
                tagView.setVisibility(View.GONE);
            } else {
                Chapter chapter = (Chapter) item;
                convertView.setBackgroundResource(android.R.color.white);
                nameView.setTextColor(getResources().getColor(R.color.shelfcolor));
                nameView.setText(chapter.getName());
                // The downloaded check touches the file system each time a chapter row is bound.
                boolean local = ContentPaths.getChapterFile(book.getBookId(), chapter.getId()).exists();
                // The tag shows for VIP or downloaded chapters. A VIP chapter already on disk is
                // labelled downloaded; only a VIP chapter not yet on disk shows "VIP".
                tagView.setVisibility(chapter.isVipChapter() || local ? View.VISIBLE : View.GONE);
                tagView.setText(chapter.isVipChapter() && !local ? "VIP" : "已下载");
            }
            return convertView;
        }
    }
}
