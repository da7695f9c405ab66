package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * The app's own state of one earn row, kept by EarnIntegralCache under its pack (download URL,
 * task id or ad icon). status: "0" not begun, "1" got (installed / task taken), "2" finished
 * (earned / task done), "4" closed. myTaskId: the server's id of a taken task, "0" for none.
 */
public class EarnIntegralItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String pack;
    private String status = "0";
    private String myTaskId = "0";
    private String type;
    private long time;

    public String getPack() { return pack; }
    public void setPack(String pack) { this.pack = pack; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getMyTaskId() { return myTaskId; }
    public void setMyTaskId(String myTaskId) { this.myTaskId = myTaskId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }

    public static boolean isInit(String status) { return "0".equals(status); }
    public static boolean isGet(String status) { return "1".equals(status); }
    public static boolean isFinish(String status) { return "2".equals(status); }
    public static boolean isClose(String status) { return "4".equals(status); }
}
