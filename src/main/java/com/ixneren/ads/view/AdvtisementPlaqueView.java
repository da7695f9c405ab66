package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.PopupAdController;
import com.ixneren.ads.listener.AdCallback;

/**
 * A page's popup (plaque) ad slot: its answer pops up over the page through PopupAdController
 * (at most as often as the ad's showTime hours allow, GG-54 once a day), while its page is
 * showing and may show ads (AdLoadCallback.canShow).
 */
public class AdvtisementPlaqueView extends AdvtisementBaseView {
    private PopupAdController controller;

    public AdvtisementPlaqueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onEventMainThread(AdvertData advertData) {
        if (context == null || advertData == null || isPaused() || TextUtils.isEmpty(adId)
                || !adId.equals(advertData.getAdvId())
                || (adViewListener != null && !adViewListener.canShow())
                || !(getParent() instanceof View && ((View) getParent()).isShown())) {
            return;
        }
        if (controller == null) {
            controller = new PopupAdController((Activity) context, this, adId);
        }
        controller.show(advertData, new AdCallback() {
            @Override
            public void onAdShown() {
                if (adViewListener != null) {
                    adViewListener.onAdShow();
                }
            }

            @Override
            public void onAdDismissed() {
                if (adViewListener != null) {
                    adViewListener.onAdClose();
                }
            }
        });
    }

    @Override
    protected void releaseViews() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    @Override
    protected void onViewPaused() {
    }

    @Override
    protected void onViewResumed() {
    }
}
