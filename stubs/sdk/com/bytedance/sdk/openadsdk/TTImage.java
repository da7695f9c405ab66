// Stand-in for the Toutiao (Pangle) ad SDK: TTImage.
package com.bytedance.sdk.openadsdk;

import android.text.TextUtils;

public class TTImage {
    private final String url;

    TTImage(String url) {
        this.url = url;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(url);
    }

    public String getImageUrl() {
        return url;
    }
}
