package com.ixneren.reader.index.entity;

/**
 * The server's answer whether a book can be listened to (type 1), and how many times the listen
 * offer may be confirmed.
 */
public class ListenBookBean {
    private int type;
    private int totalNum;

    public int getType() {
        return type;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public static boolean isListen(int type) {
        return type == 1;
    }
}
