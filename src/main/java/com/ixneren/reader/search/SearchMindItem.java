package com.ixneren.reader.search;

/**
 * A suggestion for the typed text: type 1 a book, 2 an author, 3 a category (targetId is the
 * book, author or category id), anything else a keyword to search.
 */
public class SearchMindItem {
    private final String word;
    private final int type;
    private final String targetId;

    public SearchMindItem(String word, int type, String targetId) {
        this.word = word;
        this.type = type;
        this.targetId = targetId;
    }

    public String getWord() {
        return word;
    }

    public int getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }
}
