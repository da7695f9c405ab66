/*
 * Shows one advert image in a popup that covers the whole screen. The constructor sizes the
 * window, inflates the layout, loads the image through the shared ImageLoader and sends taps on
 * the image and on the close view to onClick. A tap on the image passes the activity and advert to
 * AdClickHandler and then dismisses the popup. A tap on the close view only dismisses it.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AdPlaquePopup extends PopupWindow implements View.OnClickListener{
    private Activity activity;
    private AdvertData advertData;

    @SuppressWarnings("all")
    public AdPlaquePopup(Activity activity, AdvertData advertData, OnDismissListener dismissListener) {
        super(activity);
        this.activity = activity;
        this.advertData = advertData;

        // The caller's listener runs first, and then the references are cleared. A later show()
        // then finds a null activity and returns without showing anything.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }

                AdPlaquePopup.this.activity = null;
                AdPlaquePopup.this.advertData = null;
            }
        });

        ColorDrawable cd = new ColorDrawable(activity.getResources().getColor(R.color.read_night_mode_color));
        this.setBackgroundDrawable(cd);

        // getScreenSize() gives width as first and height as second, so the popup fills the
        // screen.
        Pair<Integer, Integer> sizePair = AppUtils.getScreenSize();
        setWidth(sizePair.first);
        setHeight(sizePair.second);
        this.setFocusable(true);

        View view = LayoutInflater.from(this.activity).inflate(R.layout.advertise_plaque_view, null);
        setContentView(view);

        ImageView imageView = view.findViewById(R.id.ad_plaque_image_view);
        ImageLoader.getInstance().displayImage(advertData.getImageUrl(), imageView);
        imageView.setOnClickListener(this);

        view.findViewById(R.id.adv_plaque_closed_view).setOnClickListener(this);

        imageView.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_plaque_image_view:
                // The click is handled before dismiss(), because the dismiss listener nulls
                // activity and advertData.
                AdClickHandler.handleClick(activity, advertData, null);
                dismiss();
                break;
            case R.id.adv_plaque_closed_view:
                dismiss();
                break;
        }
    }

    public void show(View v) {
        // This returns early after dismissal, when activity was nulled, and for a finishing
        // activity, so no window is attached to an activity that is going away.
        if ((activity == null) || (activity.isFinishing())) {
            return;
        }

        showAtLocation(v, Gravity.CENTER, 0, 0);
    }
}
