package com.ixneren.reader.index.entity;

/**
 * A tag of an image-tag row or a text-tag board; a tap goes to url through BoardHelper.handleUrl.
 */
public class BoardTag {
    private String name;
    private String imageUrl;
    private String url;

    public BoardTag(String name, String imageUrl, String url) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}
