/*
 * Shows the download page's ad in the shared advertise_view layout. The first event whose
 * advertisement id matches adId creates a PlaqueAdController from the hosting activity and page
 * id, and every matching event is shown through it with no click listener. The close button hides
 * the plaque layout, and releaseViews frees the controllers when the view is detached.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.BannerAdController;
import com.ixneren.ads.feed.PlaqueAdController;
import com.ixneren.reader.ui.PageIdProvider;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

/**
 * 下载页广告
 */
public class AdvtisementDownloadBookView extends AdvtisementBaseView implements View.OnClickListener {

  private View rootView;
  private RelativeLayout plaqueLayout;
  private BannerAdController downloadController;
  private PlaqueAdController contentController;

  public AdvtisementDownloadBookView(Context context) {
    super(context);
  }

  public AdvtisementDownloadBookView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void initViews() {
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    rootView = inflater.inflate(R.layout.advertise_view, this, true);
    plaqueLayout = rootView.findViewById(R.id.adv_plaque_layout);
    // The close button hides only the plaque layout; the controller is kept and later events still
    // reach it.
    rootView.findViewById(R.id.adv_plaque_closed_view).setOnClickListener(this);
  }

  @Override
  protected void releaseViews() {
    if (downloadController != null) {
      downloadController.destroy();
    }
    if (contentController != null) {
      contentController.release();
      contentController = null;
    }
  }

  @Override
  protected void onViewPaused() {

  }

  @Override
  protected void onViewResumed() {

  }

  @Override
  public void onEventMainThread(AdvertData event) {
    if (event == null || TextUtils.isEmpty(event.getAdvId())) {
      return;
    }
    if (event.getAdvId().equals(adId)) {
      Context activity = context;
      // Unwraps one level of ContextWrapper when the context is not an Activity, and the cast
      // below needs that result to be an Activity.
      if (!(activity instanceof Activity) && activity instanceof ContextWrapper) {
        activity = ((ContextWrapper) activity).getBaseContext();
      }
      if (TextUtils.isEmpty(pageId)
          && (activity instanceof PageIdProvider)) {
        pageId = ((PageIdProvider) activity).getPageId();
      }
      Logger.d("AdvtisementDownloadBookView", "page id:" + pageId);
      // Created once on the first matching event and reused afterwards, keeping the page id it was
      // built with.
      if (contentController == null) {
        contentController = new PlaqueAdController((Activity) activity, rootView, adId, pageId);
      }
      // No click listener is passed, unlike the chapter view, which forwards its chapter listener.
      contentController.showAd(event, null);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.adv_plaque_closed_view:
        plaqueLayout.setVisibility(GONE);
        break;
      default:
        break;
    }
  }

}
