/*
 * Shows the reader's chapter-page ad: the shared advertise_view layout is inflated with its plaque
 * layout visible. The first event whose advertisement id matches adId creates a PlaqueAdController
 * with the hosting activity and page id, and every matching event is passed to it together with
 * the chapter click listener. Pause and resume hooks do nothing, and events are not filtered by
 * the paused state.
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
import com.ixneren.ads.feed.PlaqueAdController;
import com.ixneren.ads.listener.ChapterContentClickListener;
import com.ixneren.reader.ui.PageIdProvider;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

/**
 * 阅读器章节页广告
 */
public class AdvtisementChapterContentView extends AdvtisementBaseView {

  private RelativeLayout plaqueLayout;
  private View rootView;
  private ChapterContentClickListener chapterClickListener;
  private PlaqueAdController contentController;

  public AdvtisementChapterContentView(Context context) {
    super(context);
  }

  public AdvtisementChapterContentView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Read each time an ad is shown, so a listener set later applies to later events; releaseViews
   * clears it.
   */
  public void setOnChapterContentViewOnClickListener(ChapterContentClickListener listener) {
    chapterClickListener = listener;
  }

  @Override
  protected void initViews() {
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    rootView = inflater.inflate(R.layout.advertise_view, this, true);
    plaqueLayout = rootView.findViewById(R.id.adv_plaque_layout);
    plaqueLayout.setVisibility(VISIBLE);
  }

  @Override
  protected void releaseViews() {
    if (contentController != null) {
      contentController.release();
      contentController = null;
    }
    chapterClickListener = null;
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
      // Unwraps one level of ContextWrapper when the context is not an Activity; the cast below
      // requires that result to be an Activity.
      if (!(activity instanceof Activity) && activity instanceof ContextWrapper) {
        activity = ((ContextWrapper) activity).getBaseContext();
      }
      if (TextUtils.isEmpty(pageId)
          && (activity instanceof PageIdProvider)) {
        pageId = ((PageIdProvider) activity).getPageId();
      }
      Logger.d("AdvtisementChapterContentView", "page id:" + pageId);
      // Built on the first matching event and reused for later ones, so the page id it was given
      // is fixed from then on.
      if (contentController == null) {
        contentController =
            new PlaqueAdController((Activity) activity, rootView, adId, pageId);
      }
      contentController.showAd(event, chapterClickListener);
    }
  }
}
