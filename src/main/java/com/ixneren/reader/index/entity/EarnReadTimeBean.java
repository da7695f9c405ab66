package com.ixneren.reader.index.entity;

import java.io.Serializable;
import java.util.List;

/** The taken time tasks, stored in DataCache under "earn_read_task_key". */
public class EarnReadTimeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<EarnReadTimeData> data;

    public List<EarnReadTimeData> getData() { return data; }
    public void setData(List<EarnReadTimeData> data) { this.data = data; }
}
