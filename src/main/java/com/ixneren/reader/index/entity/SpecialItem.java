/*
 * Value holder whose five fields are set only by the constructor. There are no setters, so an item
 * keeps what it was built with.
 */
package com.ixneren.reader.index.entity;

/**
 * A special topic row: picture, name and description, opening url.
 */
public class SpecialItem {
    private int id;
    private String name;
    private String desc;
    private String imageUrl;
    private String url;

    /**
     * Each argument is stored exactly as passed, with no null or empty checks.
     */
    public SpecialItem(int id, String name, String desc, String imageUrl, String url) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.imageUrl = imageUrl;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}
