/*
 * Receives a loaded feed-ad list or a load error message.
 */
package com.ixneren.ads.ayang;

import java.util.List;

public interface AyangCallback {
    //广告加载完成
    void onAdLoaded(List<AyangInfoBean> data);

    //广告加载失败
    void onError(String msg);
}
