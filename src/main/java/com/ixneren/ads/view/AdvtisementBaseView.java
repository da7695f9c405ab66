/*
 * Base class for ad views: reads adId and autoLoad from layout attributes, subscribes to the event
 * bus, schedules the first ad request through AdvertManager and defines lifecycle hooks that
 * subclasses fill in. Ad data comes back through onEventMainThread. A main-looper Handler replaces
 * the View's own postDelayed and removeCallbacks, and the paused flag gates both the first load
 * and resuming. Regaining window focus resumes a paused view after 200 ms if the listener allows
 * it, and detaching clears callbacks, releases subclass views, unsubscribes and drops the context
 * and listener.
 */
package com.ixneren.ads.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdLoadCallback;
import com.ixneren.reader.ui.util.EarnTaskManager;
import com.ixneren.readerapi.EventBus.EventBusHub;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

/**
 * 广告资源的父类，需要重写的方法有： <br >
 * public void onEventMainThread(AdvertData advertData) { <br >
 * 接收的广告数据进行展示 }
 */
public abstract class AdvtisementBaseView extends RelativeLayout {
  public static final String ADV_SOURCE_JUXIAO = "JUXIAO";
  public static final String ADV_SOURCE_GDT = "GDT";
  public static final String ADV_SOURCE_GDT_FEEDS_BANNER = "GDT_FEEDS_BANNER_ID";
  public static final String ADV_SOURCE_SHELFGIFT = "SHELFGIFT";
  public static final String ADV_SOURCE_AYANG = "AYANG";
  public static final String ADV_SOURCE_AYANG_FEEDS_BANNER = "AYANG_FEEDS_BANNER_ID";
  public static final String ADV_SOURCE_TT_API = "TT_API";
  public static final String ADV_SOURCE_TT_API_02 = "TT_API_02";
  public static final String ADV_SOURCE_TT_API_03 = "TT_API_03";
  public static final String ADV_SOURCE_TT_SDK = "TT_SDK";
  public static final String ADV_SOURCE_DIAN_GUAN = "DIAN_GUAN";

  protected String adId;
  protected EarnTaskManager earnTaskManager;
  protected AdLoadCallback adViewListener;
  protected String pageId;
  protected Context context;
  protected boolean autoLoad; // 自动拉取广告数据开关

  private Handler handler;

  private boolean paused = false;

  /**
   * Runs 200 ms after focus returns and checks focus, paused and canShow again, because any of
   * them can change during the delay.
   */
  private Runnable showRunnable = new Runnable() {
    @Override
    public void run() {
      boolean shouldShowAd = true;
      if (AdvtisementBaseView.this.adViewListener != null) {
        shouldShowAd =
            AdvtisementBaseView.this.adViewListener.canShow();
      }
      if (AdvtisementBaseView.this.hasWindowFocus() && paused && shouldShowAd) {
        resumeView();
        paused = false;
      }
    }
  };

  /**
   * This constructor reads no attributes and does not call initAndLoad, so adId stays null,
   * nothing registers on the event bus, no ad is scheduled and earnTaskManager stays null; it only
   * calls initViews.
   */
  protected AdvtisementBaseView(Context context) {
    super(context);
    this.context = context;
    // No field initializer sets the handler, so it is always null here and is created on the main
    // looper before anything is posted.
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper());
    }
    initViews();
  }

  public AdvtisementBaseView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.adviewstyle);
    this.adId = a.getString(R.styleable.adviewstyle_adId);
    // autoLoad defaults to true when the attribute is absent.
    if (a.hasValue(R.styleable.adviewstyle_autoLoad)) {
      this.autoLoad = a.getBoolean(R.styleable.adviewstyle_autoLoad, true);
    } else {
      this.autoLoad = true;
    }
    a.recycle();
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper());
    }
    // initAndLoad runs after adId, autoLoad and the handler are ready, because both the scheduled
    // load and the subclass initViews read them.
    initAndLoad();
  }

  public AdvtisementBaseView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public void setPageId(String pageId) {
    this.pageId = pageId;
  }

  public void setAdViewListener(AdLoadCallback listener) {
    this.adViewListener = listener;
  }

  private void initAndLoad() {
    // Registration comes before the load is scheduled, so the view is already subscribed when the
    // requested data is posted back.
    EventBusHub.getDefault().register(this);
    if (autoLoad) {
      // GG-31 is requested sooner than the other ad positions
      postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!paused) {
            AdvertManager.showAd(adId);
          }
        }
      }, "GG-31".equals(adId) ? 100 : 200);
    }
    earnTaskManager = EarnTaskManager.getInstance();
    // initViews runs last, so subclasses can use adId, autoLoad, the handler and earnTaskManager.
    initViews();
  }

  /**
   * Removes every pending runnable and message on this handler, including the initial load and
   * showRunnable.
   */
  protected void clearPendingCallbacks() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Remove a callback task from callback queue
   */
  @Override
  public boolean removeCallbacks(Runnable r) {
    // Works on the private handler only and returns true whether or not anything was removed; once
    // the handler is null this does nothing.
    if (handler != null) {
      handler.removeCallbacks(r);
    }
    return true;
  }

  /**
   * Manual loading for views built with autoLoad off; when autoLoad is on, the constructor has
   * already scheduled the request, so this returns without asking again.
   */
  public void getAdvertisementData() {
    if (autoLoad) {
      return;
    }
    AdvertManager.showAd(adId);
  }

  /**
   * Post a callback to be run at least after a certain amount of time has elapsed.
   */
  @Override
  public boolean postDelayed(Runnable r, long delayMillis) {
    // Posts to the private main-looper handler and returns true even when the handler is null and
    // nothing is posted.
    if (handler != null) {
      handler.postDelayed(r, delayMillis);
    }
    return true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Pausing and clearing callbacks before dropping the handler keeps a pending load or resume
    // from running. releaseViews is called before context is nulled so subclasses can still use
    // it, and nothing here re-creates the handler or re-registers, so a detached view stays inert.
    paused = true;
    clearPendingCallbacks();
    handler = null;
    releaseViews();
    EventBusHub.getDefault().unregister(this);
    context = null;
    adViewListener = null;
  }

  /**
   * Idempotent; a pause also cancels the pending initial load and any scheduled resume before
   * notifying the subclass.
   */
  public final void pauseView() {
    if (!paused) {
      paused = true;
      clearPendingCallbacks();
      onViewPaused();
    }
  }

  public final void resumeView() {
    // Does nothing when the view is not paused, so onViewResumed is called once per pause.
    if (paused) {
      paused = false;
      onViewResumed();
    }
  }

  /**
   * Override this method to initialize ad components
   */
  protected abstract void initViews();

  /**
   * Override this method to release ad components
   */
  protected abstract void releaseViews();

  /**
   * Override this method if you need to observe when view is paused
   */
  protected abstract void onViewPaused();

  /**
   * Override this method if you need to observe when view is resumed
   */
  protected abstract void onViewResumed();

  /**
   * Override this method if you need to observe data refresh event
   */
  public abstract void onEventMainThread(AdvertData advertData);

  public boolean isPaused() {
    return this.paused;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // Saving instance state pauses the view, so it stays paused until a later focus gain resumes
    // it.
    pauseView();
    paused = true;
    Logger.log(this, adId + " onPauseView");
    return super.onSaveInstanceState();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    boolean shouldShowAd = true;
    if (adViewListener != null) {
      shouldShowAd = adViewListener.canShow();
    }
    // Focus gained while paused schedules showRunnable; focus gained while not paused does
    // nothing; focus lost cancels a resume that has not run yet.
    if (hasWindowFocus && paused && shouldShowAd) {
      postDelayed(showRunnable, 200);
    } else if (!hasWindowFocus) {
      removeCallbacks(showRunnable);
    }
  }
}
