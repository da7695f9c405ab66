package com.ixneren.reader.index.entity;

import com.ixneren.readerapi.entity.BookDetail;

/**
 * A book of a board section. An empty book id marks a grid placeholder. index is its cell in
 * the section (column = index % 3), type and boardId the section it belongs to.
 */
public class BoardBookInfo extends BookDetail {
    private int index;
    private BoardType type;
    private int boardId;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BoardType getType() {
        return type;
    }

    public void setType(BoardType type) {
        this.type = type;
    }

    public int getBoardId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }
}
