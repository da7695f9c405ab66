package com.ixneren.reader.index.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One earn list of the server (a tab of the earn screen, or a group of the make-money page):
 * its own entries (listZT), ad-SDK slots (listSDK) and tasks (listTask). modelType 3 is the
 * task group, 2 the video tab.
 */
public class EarnIntegralData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int modelType;
    private String hdname;
    private List<EarnIntegralDataInfo> listZT;
    private List<EarnIntegralDataInfo> listSDK;
    private List<TaskIntegralDataInfo> listTask;

    public int getId() { return id; }
    public int getModelType() { return modelType; }
    public String getHdname() { return hdname; }
    public List<EarnIntegralDataInfo> getListZT() { return listZT; }
    public List<EarnIntegralDataInfo> getListSDK() { return listSDK; }
    public List<TaskIntegralDataInfo> getListTask() { return listTask; }

    @Override
    public String toString() {
        return "EarnIntegralData{id=" + id + ", modelType=" + modelType + ", hdname=" + hdname
                + ", listZT=" + listZT + ", listSDK=" + listSDK + ", listTask=" + listTask + "}";
    }
}
