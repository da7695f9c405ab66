/*
 * Shows banner ads in a view inflated from advertise_view and hands loading, pausing and teardown
 * to a BannerAdController. Setup runs from the base constructor: the plaque layout is hidden, an
 * AdOverlayManager listener shows this view or hides it and destroys the controller, and the
 * controller is created for the view's adId and page id. Ad data events for the matching adId are
 * passed to the controller only while the view is not paused. The close button and overlay close
 * both mark the view as closed, which callers can read through isClosed.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdOverlayManager;
import com.ixneren.ads.feed.BannerAdController;
import com.ixneren.ads.listener.AdLoadCallback;
import com.ixneren.reader.ui.PageIdProvider;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

public class AdvtisementBannerView extends AdvtisementBaseView implements View.OnClickListener {

  private RelativeLayout plaqueLayout;
  private RelativeLayout plaqueView;
  private View rootView;
  private BannerAdController bannerController;

  /**
   * Set by the close button or the overlay's close, cleared by the overlay's show. initViews runs
   * inside the base constructor, before this initializer, so the field is reset to false once
   * construction finishes.
   */
  private boolean closed = false;

  public AdvtisementBannerView(Context context) {
    super(context);
  }

  public AdvtisementBannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void initViews() {
    // Runs from the base constructor, so adViewListener is still null when the controller is built
    // below; setAdViewListener forwards the callback to the controller later.
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    rootView = inflater.inflate(R.layout.advertise_view, this, true);
    plaqueLayout = rootView.findViewById(R.id.adv_plaque_layout);
    plaqueView = rootView.findViewById(R.id.adv_plaque_view);
    rootView.findViewById(R.id.adv_plaque_closed_view).setOnClickListener(this);
    LayoutParams params = (LayoutParams) plaqueView.getLayoutParams();
    params.height = getResources().getDimensionPixelSize(R.dimen.banner_ad_height);
    plaqueLayout.setVisibility(GONE);

    AdOverlayManager.getInstance().setOverlayListener(plaqueView, new AdOverlayManager.OverlayListener() {
      @Override
      public void onShow() {
        closed = false;
        setVisibility(VISIBLE);
      }

      @Override
      public void onClose() {
        // The overlay close tears down the controller, so later onEventMainThread calls return
        // early until the view is rebuilt.
        closed = true;
        setVisibility(GONE);
        if (bannerController != null) {
          bannerController.destroy();
          bannerController = null;
        }
      }
    });

    // Page id cannot have been set through setPageId during construction, so when the context is a
    // PageIdProvider the page id always comes from it here.
    if (TextUtils.isEmpty(pageId) && (context instanceof PageIdProvider)) {
      pageId = ((PageIdProvider) context).getPageId();
    }
    // The context must be an Activity; any other context makes this cast throw during
    // construction.
    bannerController =
        new BannerAdController((Activity) context, rootView, adId, pageId, adViewListener);
  }

  @Override
  public void setAdViewListener(AdLoadCallback listener) {
    super.setAdViewListener(listener);
    // Keeps the controller's callback in step with the base field, which the controller did not
    // receive at construction.
    if (bannerController != null) {
      bannerController.setCallback(listener);
    }
  }

  @Override
  protected void releaseViews() {
    // Removing the overlay listener first means a late onShow or onClose cannot act on this view
    // once it is released.
    AdOverlayManager.getInstance().setOverlayListener(plaqueView, null);
    plaqueLayout.setVisibility(GONE);
    if (bannerController != null) {
      bannerController.destroy();
      bannerController = null;
    }
  }

  @Override
  protected void onViewPaused() {
    if (bannerController != null) {
      bannerController.pause();
    }
  }

  @Override
  protected void onViewResumed() {
    if (bannerController != null) {
      bannerController.resume();
    }
  }


  @Override
  public void onEventMainThread(AdvertData event) {
    // context is cleared on detach and the controller can be destroyed by the overlay, so either
    // being null means there is nothing left to show an ad in.
    if (context == null || bannerController == null) {
      return;
    }
    // Events are matched by advertisement id, so every ad view on the bus receives every event and
    // only the one whose adId matches loads it.
    if (event != null && !isPaused() && !TextUtils.isEmpty(event.getAdvId())) {
      if (event.getAdvId().equals(adId)) {
        Logger.log(this, "banner onEventMainThread" + event.getAdvId());
        bannerController.loadAd(event);
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.adv_plaque_closed_view:
        // The close button only hides the plaque layout and keeps the controller, unlike the
        // overlay close, which hides the whole view and destroys the controller.
        closed = true;
        plaqueLayout.setVisibility(GONE);
        break;
      default:
        break;
    }
  }

  public boolean isClosed() {
    return closed;
  }
}
