/*
 * A Serializable volume whose chapter list starts empty and has no setter, so chapters are added
 * through the list getChapters returns.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A volume (卷) of a book: a name and its chapters in reading order.
 */
public class Volume implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Serialized with the volume; each Chapter's transient next link is dropped, so the chain has
     * to be rebuilt after deserializing.
     */
    private List<Chapter> chapters = new ArrayList<>();

    public Volume() {
    }

    public Volume(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Chapter> getChapters() { return chapters; }
}
