/*
 * Mutable holder of one section's id, kind and header fields, set one by one through setters.
 * IndexPresenter.show reads the kind to pick the adapter call, passes the whole entity to addBooks
 * and addTxtTags, and builds a TxtTagsItem from the id.
 */
package com.ixneren.reader.index.entity;

/**
 * One board section: its id, kind and the title row shown above it.
 */
public class IndexEntity {
    /**
     * For a TXT_TAG section, IndexPresenter uses this id as the TxtTagsItem id, and loadBoard
     * later takes it as the board id.
     */
    private int id;
    /**
     * IndexPresenter.show sends every kind other than the carousel, banner, tag and special ones
     * to addBooks, a null type included.
     */
    private BoardType type;
    private String title;
    private boolean headerVisible;
    private String actionText;
    private String actionUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BoardType getType() {
        return type;
    }

    public void setType(BoardType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }
}
