package com.ixneren.reader.search;

/**
 * A hot keyword; type 1 opens its book (bookId) directly. index is its cell in the 3-column grid.
 */
public class RecommendItem {
    private final String keyword;
    private final String bookId;
    private final int type;
    private final int index;

    public RecommendItem(String keyword, String bookId, int type, int index) {
        this.keyword = keyword;
        this.bookId = bookId;
        this.type = type;
        this.index = index;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getBookId() {
        return bookId;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }
}
