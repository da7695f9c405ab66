// Stand-in for Tencent GDT (Guangdiantong) ad SDK: banner sizes.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
