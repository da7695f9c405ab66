package com.ixneren.reader.index.entity;

import java.io.Serializable;

/** A taken time task (type 2 reading, 3 live) with its task id, as the earn web page reads it. */
public class EarnReadTimeData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    private int id;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
}
