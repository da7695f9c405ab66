/*
 * Shows and closes ad overlays and wires their close buttons. One lazily created shared instance
 * holds an optional OverlayListener per overlay view. setOverlayListener has to run before
 * showOverlay for that listener to hear about the show and the close, because showOverlay reads
 * the listener once and captures it in the close handler.
 */
package com.ixneren.ads.feed;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixneren.ads.listener.AdCloseCallback;
import com.ixneren.reader.ui.util.GlobalApp;
import com.qq.e.ads.banner.BannerView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * @description 浮层广告管理器
 *
 */

public class AdOverlayManager {
   /**
    * Created lazily on the first getInstance(). Each overlay (ad container) has its own listener.
    */
   private static AdOverlayManager instance;
   /**
    * Weak keys let an overlay view be garbage-collected once nothing else references it, and its
    * listener entry goes with it.
    */
   private final Map<View, OverlayListener> overlayListeners = new WeakHashMap<>();

   public static AdOverlayManager getInstance(){
      if (instance == null) instance = new AdOverlayManager();
      return instance;
   }

   /**
    * Passing null removes the entry rather than storing a null listener.
    */
   public void setOverlayListener(View overlay, OverlayListener listener){
      if (listener == null) overlayListeners.remove(overlay); else overlayListeners.put(overlay, listener);
   }

   /**
    * @param overlay 浮层根布局
    * @param closeBtn 关闭控件
    * @param ad 广告对象(用于销毁广点通Banner广告)
    * @param hideClose 为true时不显示关闭控件
    */
   public void showOverlay(final View overlay, final ImageView closeBtn, final Object ad, boolean hideClose){
      if (!hideClose && GlobalApp.getInstance().getIsShowCloseBtn()){
         closeBtn.setVisibility(View.VISIBLE);
      }
      // The overlay must be a RelativeLayout, because any other view type makes this cast throw.
      final RelativeLayout root = (RelativeLayout)overlay;
      final OverlayListener overlayListener = overlayListeners.get(overlay);
      root.setVisibility(View.VISIBLE);
      if (overlayListener != null) overlayListener.onShow();
      closeBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (ad!= null && ad instanceof BannerView) {
               ((BannerView) ad).destroy();//销毁广点通广告控件
            }
            // Closing strips the overlay of its ad views and hides both the button and the
            // container, so showing the same overlay again displays an empty container unless
            // views are added back.
            root.removeAllViews();
            closeBtn.setVisibility(View.GONE);
            root.setVisibility(View.GONE);
            if (overlayListener != null) overlayListener.onClose();
         }
      });
   }

   public void bindCloseButton(final AdCloseCallback callback, ImageView close, String positionId){
      // The button is made visible and wired only when the global close-button flag is on and the
      // position is exactly GG-31. Any other position leaves the button untouched, and a null
      // positionId throws here.
      if (GlobalApp.getInstance().getIsShowCloseBtn() && positionId.equals("GG-31")){//GG-31广告位显示关闭按钮
         close.setVisibility(View.VISIBLE);
         close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (callback != null) callback.onClose();
            }
         });
      }
   }

   public interface OverlayListener {
      void onShow();
      void onClose();
   }
}
