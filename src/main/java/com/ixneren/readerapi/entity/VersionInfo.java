package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * A newer app version: what changed and where the APK is.
 */
public class VersionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private String versionInfo;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getVersionInfo() { return versionInfo; }
    public void setVersionInfo(String versionInfo) { this.versionInfo = versionInfo; }
}
