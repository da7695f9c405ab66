package com.ixneren.reader.index.entity;

import java.io.Serializable;

/** A pending or finished earn record: the earn entry id, the package (or URL) it is for, its type. */
public class EarnLogBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int earnId;
    private String earnApkName;
    private int etype;
    private String createTime;

    public int getEarnId() { return earnId; }
    public void setEarnId(int earnId) { this.earnId = earnId; }
    public String getEarnApkName() { return earnApkName; }
    public void setEarnApkName(String earnApkName) { this.earnApkName = earnApkName; }
    public int getEtype() { return etype; }
    public void setEtype(int etype) { this.etype = etype; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
}
