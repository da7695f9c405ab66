package com.ixneren.reader.search;

import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;

/**
 * A search result, or (recommend) a book of the "all books" ranking with its place (ranking).
 */
public class SearchBookItem extends BookDetail {
    private boolean recommend;
    private int ranking;

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    /** The book as the shelf and the reader know it. */
    public ShelfBook toShelfBook() {
        ShelfBook book = new ShelfBook();
        book.setBookType(IBook.BookType.Type_IxneRen.ordinal());
        book.setBookId(getBookId());
        book.setBookName(getBookName());
        book.setAuthorName(getAuthorName());
        book.setBookImgUrl(getCoverUrl());
        return book;
    }
}
