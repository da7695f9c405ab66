package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * Answer to an earn-points request: code 0 earned, 2 already earned. dataTime keys the finished
 * earn logs in DataCache; earnApkName names the app the points were for.
 */
public class EarnIntegralAddBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int code = -1;
    private String dataTime;
    private String earnApkName;

    public int getCode() { return code; }
    public String getDataTime() { return dataTime; }
    public String getEarnApkName() { return earnApkName; }
}
