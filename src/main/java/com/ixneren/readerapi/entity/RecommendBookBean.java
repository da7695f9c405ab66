package com.ixneren.readerapi.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's daily recommended books (code 0 = ok). The whole answer is cached, and its
 * updatetime is sent back with the next request.
 */
public class RecommendBookBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int code = -1;
    private long updatetime;
    private ArrayList<ShelfBook> data;

    public int getCode() { return code; }
    public long getUpdatetime() { return updatetime; }
    /** A mutable list (callers remove from it). */
    public List<ShelfBook> getData() { return data; }
}
