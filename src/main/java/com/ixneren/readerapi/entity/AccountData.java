package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * The signed-in user as the app keeps it (DataCache, key GlobalConstants.ACCOUNT_DATA_KEY).
 */
public class AccountData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String nickName;
    /** 0 unknown, 1 male, 2 female. */
    private int sex;
    /** As the server writes it, "yyyy-dd-MM". */
    private String birthday;
    private int isVip;
    /** When the paid VIP time ends, in ms. */
    private long vipChargeDate;
    private int shieldAd;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNickName() { return nickName; }
    public int getSex() { return sex; }
    public String getBirthday() { return birthday; }
    public int getIsVip() { return isVip; }
    public void setIsVip(int isVip) { this.isVip = isVip; }
    public void setVipChargeDate(long vipChargeDate) { this.vipChargeDate = vipChargeDate; }
    public boolean isShieldAd() { return shieldAd == 1; }
    public void setShieldAd(int shieldAd) { this.shieldAd = shieldAd; }

    /** A VIP whose paid time has not ended. */
    public boolean isValidityVip() {
        return isVip == 1 && vipChargeDate > System.currentTimeMillis();
    }
}
