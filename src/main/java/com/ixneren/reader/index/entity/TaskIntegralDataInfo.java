/*
 * Read-only view of one task: getters only, so every field keeps its default of zero or null
 * unless it is filled from outside, as by a deserializer. The static checks classify a targetType
 * value passed in, not the instance.
 */
package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * A server task: reach num (minutes; targetType 2 reading, 3 live) to collect rewardIntegral.
 * status is the server's: 0 not taken, 1 taken, 2 done, 4 collected/closed.
 */
public class TaskIntegralDataInfo implements Serializable {
    /**
     * A fixed serialVersionUID lets Java serialization read stored objects back while the fields
     * stay compatible. Changing it makes objects stored earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int taskId;
    private int idx;
    private String logoUrl;
    private String taskName;
    private String taskDisp;
    private int rewardIntegral;
    private int targetType;
    private int num;
    /**
     * Server status as an int. EarnIntegralItem keeps the app's own status as strings, so the two
     * are compared by meaning, not by type.
     */
    private int status;

    public int getId() { return id; }
    public int getTaskId() { return taskId; }
    public int getIdx() { return idx; }
    public String getLogoUrl() { return logoUrl; }
    public String getTaskName() { return taskName; }
    public String getTaskDisp() { return taskDisp; }
    public int getRewardIntegral() { return rewardIntegral; }
    public int getTargetType() { return targetType; }
    public int getNum() { return num; }
    public int getStatus() { return status; }

    /**
     * Any targetType other than 2 or 3 matches neither check.
     */
    public static boolean isReadTask(int targetType) { return targetType == 2; }
    public static boolean isLiveTask(int targetType) { return targetType == 3; }
}
