/*
 * Builds an image and a close button in initViews and starts out GONE. onEventMainThread keeps
 * only answers for its own adId and loads the image with ImageLoader. Only when the image has
 * loaded does the view store the answer in shown, become visible, report the show and tell
 * adViewListener. hide clears shown and calls onAdClose only if an ad had actually been shown.
 * Once the close button sets closed, later answers and resumes are ignored for the rest of the
 * view's life.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.readerapi.utils.DensityUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * A small floating image ad over a page, with a close button. It shows once its image has
 * loaded; a tap opens the ad (AdClickHandler), the close button hides it for the view's life.
 * Resuming asks for the slot again.
 */
public class AdvtisementFloatView extends AdvtisementBaseView {
    private ImageView imageView;
    private ImageView closeView;
    /**
     * The ad currently on screen, or null while hidden. Taps do nothing while it is null.
     */
    private AdvertData shown;
    /**
     * Never reset, so one press of the close button keeps this view empty for good.
     */
    private boolean closed;

    public AdvtisementFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        // A 64dp square, for example 128 px at density 2.
        int size = DensityUtils.dpToPx(context, 64);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams imageParams = new LayoutParams(size, size);
        imageParams.topMargin = DensityUtils.dpToPx(context, 8);
        // The image sits 8dp in from the top and the right. The 18dp close button has no margins,
        // so it overlaps the image's top-right corner.
        imageParams.rightMargin = imageParams.topMargin;
        imageParams.addRule(ALIGN_PARENT_RIGHT);
        addView(imageView, imageParams);
        closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.ad_close);
        int closeSize = DensityUtils.dpToPx(context, 18);
        LayoutParams closeParams = new LayoutParams(closeSize, closeSize);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        addView(closeView, closeParams);
        // Hidden until an image has actually loaded.
        setVisibility(GONE);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // handleClick needs an Activity, so a view built with any other context ignores
                // taps. No overlay listener is passed.
                if (shown != null && context instanceof Activity) {
                    AdClickHandler.handleClick((Activity) context, shown, null);
                }
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closed = true;
                hide();
            }
        });
    }

    @Override
    public void onEventMainThread(final AdvertData data) {
        // Drops null answers, answers for other slots, and answers that arrive after a close or
        // while paused.
        if (context == null || data == null || closed || isPaused() || TextUtils.isEmpty(adId)
                || !adId.equals(data.getAdvId())) {
            return;
        }
        // An answer that shows nothing, or one without an image, hides whatever was shown before.
        if (!data.isVisible() || TextUtils.isEmpty(data.getImageUrl())) {
            hide();
            return;
        }
        ImageLoader.getInstance().displayImage(data.getImageUrl(), imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failed load hides the view; onAdClose fires only if an earlier ad was on
                // screen.
                hide();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The load is asynchronous, so the close and pause checks are repeated here; the
                // view may have closed or paused while the image was loading.
                if (context == null || closed || isPaused()) {
                    return;
                }
                shown = data;
                setVisibility(VISIBLE);
                // The show is reported with a null Activity when the view's context is not one.
                AdTracker.reportShow(context instanceof Activity ? (Activity) context : null, adId, data);
                if (adViewListener != null) {
                    adViewListener.onAdShow();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    private void hide() {
        // Read before shown is cleared, so a hide with nothing shown does not send a close
        // callback.
        boolean wasShown = shown != null;
        shown = null;
        setVisibility(GONE);
        if (wasShown && adViewListener != null) {
            adViewListener.onAdClose();
        }
    }

    @Override
    protected void releaseViews() {
        // Stops any pending load for imageView so a late image cannot bring the ad back after
        // release.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        shown = null;
    }

    @Override
    protected void onViewPaused() {
    }

    @Override
    protected void onViewResumed() {
        // A view that was closed asks for nothing again when resumed.
        if (!closed) {
            AdvertManager.showAd(adId);
        }
    }
}
