/*
 * Plain mutable holder of one banner's fields, written through setters and read through getters.
 * It does no checks, so each field stays null or zero until its setter is called.
 */
package com.ixneren.reader.index.entity;

/**
 * A carousel page or a big/small banner; a tap goes to linkUrl through BoardHelper.handleUrl.
 */
public class BoardBanner {
    private int id;
    /**
     * Kind of the section the banner belongs to, the same BoardType values IndexPresenter switches
     * on. It is null until setType is called.
     */
    private BoardType type;
    private int index;
    private String title;
    private String imageUrl;
    private String linkUrl;
    /**
     * Name of the board the banner came from, stored as given. Nothing here ties it to the
     * section's IndexEntity title.
     */
    private String boardName;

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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getBoardName() {
        return boardName;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }
}
