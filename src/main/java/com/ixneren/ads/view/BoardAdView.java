/*
 * bindAd reads an icon, an image, a title and a description from whichever of the three ad kinds
 * the item holds. It fills the inflated row with them and then reports the exposure through the
 * caller's filter. Every field is set again on each call, and load clears an image whose URL is
 * empty. A rebound row therefore keeps nothing from its previous ad.
 */
package com.ixneren.ads.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiAds;
import com.ixneren.reader.index.entity.AdItem;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeADDataRef;

/**
 * A board feed row's ad (adv_jx_feed_view): the app's own ad, a GDT native ad or a TT API ad,
 * whichever the AdItem holds; hidden while it holds none. The show is reported once per loaded
 * ad: the filter tells whether this slot's ad was already counted, markUsed records it.
 */
public class BoardAdView extends FrameLayout {
    private final TextView titleView;
    private final TextView descView;
    private final ImageView iconView;
    private final ImageView imageView;
    private final View titleLayout;
    /**
     * Promotion label; it is shown only for third-party ads and hidden for the app's own
     * AdvertData.
     */
    private final TextView signView;

    public BoardAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View root = LayoutInflater.from(context).inflate(R.layout.adv_jx_feed_view, this, true);
        titleView = root.findViewById(R.id.adtitle);
        descView = root.findViewById(R.id.desc);
        iconView = root.findViewById(R.id.icon);
        imageView = root.findViewById(R.id.adimg);
        titleLayout = root.findViewById(R.id.adv_title_layout);
        signView = root.findViewById(R.id.promotion_text);
    }

    public void bindAd(AdItem item, AdFilter filter) {
        Object ad = item == null ? null : item.getAdObject();
        String icon = null, image = null, title = null, desc = null;
        if (ad instanceof AdvertData) {
            AdvertData data = (AdvertData) ad;
            // Only adType 1 gets a title, text and icon; any other own ad shows its image alone.
            // For example, with adType 2 all three are null, so the title block and icon are
            // hidden.
            title = data.getAdType() == 1 ? data.getAdName() : null;
            desc = data.getAdType() == 1 ? data.getAdText() : null;
            icon = data.getAdType() == 1 ? data.getIconUrl() : null;
            image = data.getImageUrl();
        } else if (ad instanceof NativeADDataRef) {
            NativeADDataRef ref = (NativeADDataRef) ad;
            title = ref.getTitle();
            desc = ref.getDesc();
            icon = ref.getIconUrl();
            image = ref.getImgUrl();
        } else if (ad instanceof TtApiAd) {
            TtApiAd tt = (TtApiAd) ad;
            title = tt.getTitle();
            desc = tt.getDescription();
            icon = tt.getIconUrl();
            image = tt.getImageUrl();
        } else {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // The title block is hidden only when both title and description are empty.
        titleLayout.setVisibility(TextUtils.isEmpty(title) && TextUtils.isEmpty(desc) ? GONE : VISIBLE);
        titleView.setText(title);
        descView.setText(desc);
        iconView.setVisibility(TextUtils.isEmpty(icon) ? GONE : VISIBLE);
        load(icon, iconView);
        load(image, imageView);
        signView.setVisibility(ad instanceof AdvertData ? GONE : VISIBLE);

        // item is not null here, since a null item leaves ad null and returns above.
        String advId = item.getAdvId();
        // With a null filter nothing is reported. Otherwise the advId is marked before reporting,
        // so the third-party exposure and the AdTracker show happen once for each id the filter
        // has not yet seen.
        if (filter != null && !filter.isFiltered(advId)) {
            filter.markUsed(advId);
            if (ad instanceof NativeADDataRef) {
                ((NativeADDataRef) ad).onExposured(this);
            } else if (ad instanceof TtApiAd) {
                TtApiAds.reportUrls(((TtApiAd) ad).getImpressionUrls());
            }
            // Reported for all three kinds, using the item's AdvertData rather than the ad object.
            AdTracker.reportShow(null, advId, item.getAdvertData());
        }
    }

    private static void load(String url, ImageView view) {
        if (TextUtils.isEmpty(url)) {
            // Cancels any pending load for this view, so an image from the previous URL cannot
            // land on it later, then clears it.
            ImageLoader.getInstance().cancelDisplayTask(view);
            view.setImageDrawable(null);
        } else {
            ImageLoader.getInstance().displayImage(url, view);
        }
    }

    /**
     * Supplied by the caller: isFiltered returning true means the id was already counted, and
     * markUsed records it.
     */
    public interface AdFilter {
        boolean isFiltered(String advertId);

        void markUsed(String advertId);
    }
}
