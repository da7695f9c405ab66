package com.ixneren.reader.ui.view;

/**
 * A web page opened with showAd set (jsCreateNewWebActivity); the same page screen otherwise.
 */
public class DetailWebViewActivity extends StartNewWebActivity {
    @Override
    public String getPageId() {
        return "web_detail";
    }
}
