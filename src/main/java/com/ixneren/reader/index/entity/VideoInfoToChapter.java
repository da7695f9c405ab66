package com.ixneren.reader.index.entity;

/**
 * The server's listen/video page for a chapter; an empty link means there is none.
 */
public class VideoInfoToChapter {
    private String linkUrl;

    public String getLinkUrl() {
        return linkUrl;
    }
}
