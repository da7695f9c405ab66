package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * A crash report: the device info and stack trace text, and when it was written.
 */
public class CrashLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private String logContent;
    private String uploaddate;

    public void setLogContent(String logContent) { this.logContent = logContent; }
    public void setUploaddate(String uploaddate) { this.uploaddate = uploaddate; }
}
