package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * One statistics event: did (the object, e.g. a book id), pft (page/function code), pfp
 * (position code) and a free message.
 */
public class LogItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String did;
    private String pft;
    private String pfp;
    private String msg;
    private long time = System.currentTimeMillis();

    public void setDid(String did) { this.did = did; }
    public void setPft(String pft) { this.pft = pft; }
    public void setPfp(String pfp) { this.pfp = pfp; }
    public void setMsg(String msg) { this.msg = msg; }
    public long getTime() { return time; }
}
