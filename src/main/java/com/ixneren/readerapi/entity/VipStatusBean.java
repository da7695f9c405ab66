package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * The server's VIP answer for a user and book (code 0 = ok; isVip 1 = VIP).
 */
public class VipStatusBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int code = -1;
    private int buyout;
    private int isVip;
    /** When the paid VIP time ends, in ms. */
    private long chargeVipDate;
    private int vipPrice;
    private int vipMarkPrice;

    public int getCode() { return code; }
    public int getBuyout() { return buyout; }
    public int getIsVip() { return isVip; }
    public long getChargeVipDate() { return chargeVipDate; }
    public int getVipPrice() { return vipPrice; }
    public int getVipMarkPrice() { return vipMarkPrice; }
}
