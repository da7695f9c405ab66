/*
 * The three public constructors reduce each SDK's ad object to an image URL, a title and a
 * description. The private constructor builds the row in code from those three. It places a 44dp
 * square image on the left and a column of two single-line texts that takes the remaining width.
 * release cancels the image load and drops the drawable.
 */
package com.ixneren.ads.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.reader.ui.ReaderDisplayConfig;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.DensityUtils;
import com.iclicash.advlib.core.ICliBundle;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeADDataRef;

/**
 * A feed ad laid out as a banner row: its image on the left, title and description beside it.
 * In the reader's banner slot (GG-30) the texts follow the reader's night mode.
 */
public class FeedsBannerView extends LinearLayout {
    /**
     * Kept so that release can cancel its load.
     */
    private final ImageView imageView;

    public FeedsBannerView(ICliBundle bundle, String placeId) {
        // Uses the first entry of bmpurlarr, or null when it is missing or empty; img_extra_title
        // is used unless it is empty, then title.
        this(placeId, bundle.bmpurlarr != null && bundle.bmpurlarr.length > 0 ? bundle.bmpurlarr[0] : null,
                TextUtils.isEmpty(bundle.img_extra_title) ? bundle.title : bundle.img_extra_title, bundle.img_extra_desc);
    }

    public FeedsBannerView(AyangInfoBean bean, String placeId) {
        // The icon is used when present, otherwise the image source.
        this(placeId, TextUtils.isEmpty(bean.getIconSrc()) ? bean.getImageSrc() : bean.getIconSrc(),
                bean.getTitle(), bean.getDescription());
    }

    public FeedsBannerView(NativeADDataRef ref, String placeId) {
        this(placeId, ref.getIconUrl(), ref.getTitle(), ref.getDesc());
    }

    private FeedsBannerView(String placeId, String imageUrl, String title, String desc) {
        // Built on the application context, not an Activity.
        super(GlobalApp.getInstance());
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = DensityUtils.dpToPx(getContext(), 6);
        setPadding(pad, pad, pad, pad);
        // Night colours apply only in slot GG-30 when the reader is in night mode; every other
        // slot uses day colours.
        boolean night = "GG-30".equals(placeId) && ReaderDisplayConfig.isNightMode();

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int size = DensityUtils.dpToPx(getContext(), 44);
        LayoutParams imageParams = new LayoutParams(size, size);
        imageParams.rightMargin = pad;
        addView(imageView, imageParams);
        // Without a URL the image view stays empty but still takes its 44dp square.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.getInstance().displayImage(imageUrl, imageView);
        }

        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        // The title is gray_888888 at night and #333333 by day; the description below is always
        // gray_888888.
        texts.addView(text(title, 15, night ? getResources().getColor(R.color.gray_888888) : Color.rgb(0x33, 0x33, 0x33)));
        texts.addView(text(desc, 12, getResources().getColor(R.color.gray_888888)));
        // Zero width with weight 1 gives the column whatever the image and its margin leave, so
        // long texts are cut with an ellipsis.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Builds one single-line text of the given size in sp and colour, ellipsized at the end.
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(getContext());
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setText(value);
        return view;
    }

    public void release() {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.setImageDrawable(null);
    }
}
