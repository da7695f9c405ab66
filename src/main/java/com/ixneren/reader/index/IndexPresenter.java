package com.ixneren.reader.index;

import android.util.SparseIntArray;

import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.index.entity.BoardType;
import com.ixneren.reader.index.entity.IndexEntity;
import com.ixneren.reader.index.entity.TxtTagsItem;

/**
 * Loads one channel's board into the host's BoardAdapter: the sections (load/refresh), the next
 * page of the last book section (loadNext) and a new set of a text-tag board (loadBoard).
 */
public class IndexPresenter {

    public interface PresenterCallback {
        BoardAdapter getAdapter();

        /**
         * @param topBoard true when the list kept its content and place (the answer was the one
         *                 shown, or the load failed), false when it was replaced from the top.
         */
        void onDataLoaded(boolean topBoard);
    }

    private final int channel;
    private PresenterCallback callback;
    private boolean loading;
    private String shownData;
    /** Bumped each time the list is replaced, so a page asked for the old list is dropped. */
    private int generation;
    private final SparseIntArray tagBatches = new SparseIntArray();

    public IndexPresenter(int channel, PresenterCallback callback) {
        this.channel = channel;
        this.callback = callback;
    }

    public void load() {
        if (loading || callback == null) {
            return;
        }
        loading = true;
        IndexManager.getInstance().loadChannel(channel, new IndexManager.Callback<IndexManager.Board>() {
            @Override
            public void onResult(IndexManager.Board board) {
                loading = false;
                if (callback != null) {
                    show(board);
                }
            }
        });
    }

    public void refresh() {
        load();
    }

    private void show(IndexManager.Board board) {
        BoardAdapter adapter = callback.getAdapter();
        boolean kept = board == null || (adapter.getItemCount() > 0 && board.raw.equals(shownData));
        if (!kept) {
            for (IndexManager.Section section : board.sections) {
                IndexEntity entity = section.entity;
                BoardType type = entity.getType();
                if (type == BoardType.CAROUSEL) {
                    adapter.addCarousel(section.banners);
                } else if (type == BoardType.BIG_BANNER || type == BoardType.SMALL_BANNER) {
                    adapter.addBanners(section.banners);
                } else if (type == BoardType.IMAGE_TAG) {
                    adapter.addTags(section.tags);
                } else if (type == BoardType.TXT_TAG) {
                    adapter.addTxtTags(entity, new TxtTagsItem(entity.getId(), section.tags));
                } else if (type == BoardType.SPECIAL) {
                    adapter.addSpecials(section.specials);
                } else {
                    adapter.addBooks(entity, section.books);
                }
            }
            adapter.resetItems();
            shownData = board.raw;
            generation++;
        }
        callback.onDataLoaded(kept);
    }

    /** Asks for the page after the adapter's current one of the board at the list's end. */
    public void loadNext(final IndexEntity entity) {
        if (callback == null) {
            return;
        }
        final int gen = generation;
        final int page = callback.getAdapter().getPageIndex() + 1;
        IndexManager.getInstance().loadPage(entity, page, new IndexManager.Callback<IndexManager.Page>() {
            @Override
            public void onResult(IndexManager.Page result) {
                if (callback == null || gen != generation) {
                    return;
                }
                BoardAdapter adapter = callback.getAdapter();
                if (result == null) {
                    adapter.showLoadFailed();
                    return;
                }
                adapter.insertBooks(entity, result.books, page);
                if (result.books.isEmpty() || !result.hasMore) {
                    adapter.showNoMore();
                }
            }
        });
    }

    /** "换一换" of a text-tag board: the next set of its tags replaces the shown one. */
    public void loadBoard(int boardId) {
        int batch = tagBatches.get(boardId) + 1;
        tagBatches.put(boardId, batch);
        IndexManager.getInstance().loadTags(boardId, batch, new IndexManager.Callback<TxtTagsItem>() {
            @Override
            public void onResult(TxtTagsItem item) {
                if (callback != null && item != null) {
                    callback.getAdapter().updateTxtTags(item);
                }
            }
        });
    }

    public void release() {
        callback = null;
    }
}
