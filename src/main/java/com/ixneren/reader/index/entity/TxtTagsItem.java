package com.ixneren.reader.index.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The text tags of one TXT_TAG board; id is the board id, so a refreshed set finds its row.
 */
public class TxtTagsItem {
    private int id;
    private List<BoardTag> tags = new ArrayList<>();

    public TxtTagsItem(int id, List<BoardTag> tags) {
        this.id = id;
        setTags(tags);
    }

    public int getId() {
        return id;
    }

    public int getTagCount() {
        return tags.size();
    }

    public List<BoardTag> getTags() {
        return tags;
    }

    public void setTags(List<BoardTag> tags) {
        this.tags = tags != null ? tags : new ArrayList<BoardTag>();
    }
}
