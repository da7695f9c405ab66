/*
 * Passes each of this slot's ad answers to one SplashAdController, built lazily on the first
 * answer from the listener set at that moment and the inflated root view. setClickListener has to
 * be called before the first answer, because the controller keeps the listener it was built with.
 * releaseViews destroys the controller, so the next answer builds a fresh one.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.SplashAdController;
import com.mianfeia.book.R;

/**
 * The splash screen's ad slot: its answer is shown full screen through SplashAdController, which
 * tells the splash listener how long to stay (onShown) and when to leave (onFinished).
 */
public class AdvtisementSpreadView extends AdvtisementBaseView {
    private View rootView;
    private SplashAdController controller;
    /**
     * Captured by the controller when it is built; setting a new one afterwards does not reach a
     * controller that already exists.
     */
    private SplashAdController.SplashListener listener;

    public AdvtisementSpreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickListener(SplashAdController.SplashListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.advertise_view, this, true);
        View plaqueLayout = rootView.findViewById(R.id.adv_plaque_layout);
        // The plaque area of advertise_view is stretched to the full height and starts hidden.
        plaqueLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        plaqueLayout.setVisibility(GONE);
    }

    @Override
    public void onEventMainThread(AdvertData advertData) {
        // Answers for other slots, answers arriving while paused, and any answer while adId is
        // empty are ignored.
        if (context == null || advertData == null || isPaused() || TextUtils.isEmpty(adId)
                || !adId.equals(advertData.getAdvId())) {
            return;
        }
        if (controller == null) {
            // Casts the context, so this view has to live in an Activity.
            controller = new SplashAdController((Activity) context, listener, rootView, adId);
        }
        controller.show(advertData);
    }

    @Override
    protected void releaseViews() {
        if (controller != null) {
            controller.destroy();
            // Cleared so that a later answer builds a new controller, not the destroyed one.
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
