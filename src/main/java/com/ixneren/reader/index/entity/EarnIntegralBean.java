package com.ixneren.reader.index.entity;

import java.io.Serializable;
import java.util.List;

/** The server's earn lists; dataTime (the day) names the store of finished earn logs. */
public class EarnIntegralBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int code = -1;
    private String dataTime;
    private List<EarnIntegralData> listObj;

    public int getCode() { return code; }
    public String getDataTime() { return dataTime; }
    public List<EarnIntegralData> getListObj() { return listObj; }
}
