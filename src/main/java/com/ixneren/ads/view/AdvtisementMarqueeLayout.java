/*
 * Shows one ad answer as a scrolling line of text. onEventMainThread keeps only answers for this
 * slot's adId and picks their text. It then either hides the slot or fills the TextView, remembers
 * the answer for the click listener and reports the show. Scrolling runs only while the TextView
 * is selected: startScroll and stopScroll toggle that, pausing stops it, and resuming calls
 * AdvertManager.showAd for this slot's id.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.readerapi.utils.DensityUtils;

/**
 * A one-line notice ad whose text scrolls (marquee) while started. The text is the ad's adText,
 * or for a text ad without one its sdkId (notice ads carry their text there). A tap opens the ad.
 */
public class AdvtisementMarqueeLayout extends AdvtisementBaseView {
    private TextView textView;
    /**
     * The answer on screen; the click listener opens it, and it is null while the slot is hidden
     * or released, so a tap then does nothing.
     */
    private AdvertData shown;

    public AdvtisementMarqueeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee forever; it only moves while the TextView is selected, see
        // startScroll.
        textView.setMarqueeRepeatLimit(-1);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int pad = DensityUtils.dpToPx(context, 8);
        // Half the side padding above and below, e.g. 8dp at density 2 gives 16px left and right,
        // 8px top and bottom.
        textView.setPadding(pad, pad / 2, pad, pad / 2);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Stays hidden until an answer with some text arrives.
        setVisibility(GONE);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is ignored when the view was not created with an Activity context.
                if (shown != null && context instanceof Activity) {
                    AdClickHandler.handleClick((Activity) context, shown, null);
                }
            }
        });
    }

    @Override
    public void onEventMainThread(AdvertData data) {
        // An empty adId matches no answer; answers for other slots and those arriving while paused
        // are dropped.
        if (context == null || data == null || isPaused() || TextUtils.isEmpty(adId) || !adId.equals(data.getAdvId())) {
            return;
        }
        // sdkId is used only when adText is empty.
        String text = TextUtils.isEmpty(data.getAdText()) ? data.getSdkId() : data.getAdText();
        // An invisible answer, or one with no text at all, hides the slot and clears shown.
        if (!data.isVisible() || TextUtils.isEmpty(text)) {
            shown = null;
            setVisibility(GONE);
            return;
        }
        shown = data;
        textView.setText(text);
        setVisibility(VISIBLE);
        // Reported on every visible answer received, with a null Activity when the context is not
        // one.
        AdTracker.reportShow(context instanceof Activity ? (Activity) context : null, adId, data);
    }

    public void startScroll() {
        textView.setSelected(true);
    }

    public void stopScroll() {
        textView.setSelected(false);
    }

    @Override
    protected void releaseViews() {
        // Only forgets the answer; the TextView stays attached.
        shown = null;
    }

    @Override
    protected void onViewPaused() {
        stopScroll();
    }

    @Override
    protected void onViewResumed() {
        // Resuming asks for this slot's ad again, but does not restart scrolling.
        AdvertManager.showAd(adId);
    }
}
