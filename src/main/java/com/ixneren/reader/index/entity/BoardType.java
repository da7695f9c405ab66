package com.ixneren.reader.index.entity;

/**
 * Kind of a board section as the server names it ("type" of a section).
 */
public enum BoardType {
    CAROUSEL, BIG_BANNER, SMALL_BANNER, IMAGE_TAG, TXT_TAG, GRID_BOOK, LIST_BOOK, SCROLL_BOOK, SPECIAL;

    /** Null for a name this app does not know, so such a section is skipped. */
    public static BoardType of(String name) {
        for (BoardType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
