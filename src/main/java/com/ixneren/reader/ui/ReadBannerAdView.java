package com.ixneren.reader.ui;

import android.content.Context;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.readerapi.EventBus.EventBusHub;

/**
 * The banner ad at the foot of the reading screen (slot GG-30). It loads when asked (loadAd) and
 * follows the reader's pause, resume and night mode.
 */
public class ReadBannerAdView extends AdvtisementBannerView {
    private static final String SLOT = "GG-30";

    public ReadBannerAdView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        // Runs inside the base constructor: the slot and page are set before the controller is made.
        adId = SLOT;
        if (context instanceof ReadActivity) {
            pageId = ((ReadActivity) context).getPageId();
        }
        super.initViews();
        EventBusHub.getDefault().register(this);
    }

    public void loadAd() {
        AdvertManager.showAd(adId);
    }

    public void resume() {
        resumeView();
    }

    public void pause() {
        pauseView();
    }

    /** A dark strip under the night wallpaper, none otherwise. */
    public void applyTheme() {
        setBackgroundColor(ReaderDisplayConfig.isNightMode() ? 0xFF1F1F1F : 0x00000000);
    }
}
