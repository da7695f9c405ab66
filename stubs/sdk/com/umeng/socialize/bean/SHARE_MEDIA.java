// Stand-in for the Umeng social SDK's platform enum (com.umeng.socialize.bean.SHARE_MEDIA): the
// four platforms the app offers, each with the package of the app that does the share or sign-in.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"), WEIXIN_CIRCLE("com.tencent.mm"), QQ("com.tencent.mobileqq"), QZONE("com.tencent.mobileqq");

    private final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
