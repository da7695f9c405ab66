package com.ixneren.readerapi.entity;

/**
 * Answer to a birthday change (code 0 = saved).
 */
public class BirthBean {
    private int code = -1;

    public int getCode() { return code; }
}
