/*
 * Binds FloatingWidgetService's views and forwards their events to the service. Each clickable
 * view gets a debouncing click listener that calls one handler method on the service. The icon
 * also gets a touch listener. The clickable views are kept in their own fields because unbind
 * nulls the service's fields first and still has to remove the listeners from these views
 * afterward.
 */
package com.ralvero.robotmon;

import android.annotation.SuppressLint;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralvero.robotmon.widgets.RotatableImageView;

public class FloatingWidgetService_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a repeated unbind is detected.
   */
  private FloatingWidgetService floatingServiceTarget;

  /**
   * References to the six views that carry listeners, kept only so unbind can detach those
   * listeners.
   */
  private View iconView;
  private View playView;
  private View logView;
  private View settingView;
  private View closeView;
  private View coverView;

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public FloatingWidgetService_ViewBinding(final FloatingWidgetService target, View source) {
    this.floatingServiceTarget = target;

    target.mFloatingWidgetLayout = Utils.findRequiredViewAsType(source, R.id.floating_widget_layout, "field 'mFloatingWidgetLayout'", RelativeLayout.class);
    target.mMenuLayout = Utils.findRequiredViewAsType(source, R.id.menu_layout, "field 'mMenuLayout'", LinearLayout.class);

    View view;
    // The view is found first and cast separately, so the same view can serve both the field and
    // its listeners. The description lists every field and method that needs this id, for the
    // error thrown when it is missing.
    view = Utils.findRequiredView(source, R.id.iv_icon, "field 'mIconImageView', method 'onIconImageViewClick', and method 'onFloatingWidgetLayoutTouch'");
    target.mIconImageView = Utils.castView(view, R.id.iv_icon, "field 'mIconImageView'", ImageView.class);
    iconView = view;

    // DebouncingOnClickListener ignores repeat clicks that arrive before the main thread runs its
    // next posted task, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
          target.onIconImageViewClick();
      }
    });

    // The service's return value is passed straight back. Returning true consumes the touch, and
    // the view's own touch handling (which fires clicks) is then skipped for that event.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touchedView, MotionEvent event) {
          return target.onFloatingWidgetLayoutTouch(touchedView, event);
      }
    });

    view = Utils.findRequiredView(source, R.id.iv_play, "field 'mPlayRotatableImageView' and method 'onPlayImageViewClick'");
    target.mPlayRotatableImageView = Utils.castView(view, R.id.iv_play, "field 'mPlayRotatableImageView'", RotatableImageView.class);
    playView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
          target.onPlayImageViewClick();
      }
    });

    view = Utils.findRequiredView(source, R.id.iv_log, "field 'mLogRotatableImageView' and method 'onLogImageViewClick'");
    target.mLogRotatableImageView = Utils.castView(view, R.id.iv_log, "field 'mLogRotatableImageView'", RotatableImageView.class);
    logView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
          target.onLogImageViewClick();
      }
    });

    view = Utils.findRequiredView(source, R.id.iv_setting, "field 'mSettingRotatableImageView' and method 'onSettingImageViewClick'");
    target.mSettingRotatableImageView = Utils.castView(view, R.id.iv_setting, "field 'mSettingRotatableImageView'", RotatableImageView.class);
    settingView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
          target.onSettingImageViewClick();
      }
    });

    view = Utils.findRequiredView(source, R.id.iv_close, "field 'mCloseRotatableImageView' and method 'onCloseImageViewClick'");
    target.mCloseRotatableImageView = Utils.castView(view, R.id.iv_close, "field 'mCloseRotatableImageView'", RotatableImageView.class);
    closeView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
          target.onCloseImageViewClick();
      }
    });

    // The banner container itself gets no listener. Clicks are handled by the cover view bound
    // next.
    target.mBannerAdContainer = Utils.findRequiredViewAsType(source, R.id.banner_ad_container, "field 'mBannerAdContainer'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.cover, "field 'mAdCover' and method 'onCoverClick'");
    target.mAdCover = Utils.castView(view, R.id.cover, "field 'mAdCover'", RelativeLayout.class);
    coverView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
          target.onCoverClick();
      }
    });

    // The list and the web view are bound as plain fields with no listeners.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    FloatingWidgetService target = this.floatingServiceTarget;
    // A second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.floatingServiceTarget = null;

    target.mFloatingWidgetLayout = null;
    target.mMenuLayout = null;
    target.mIconImageView = null;
    target.mPlayRotatableImageView = null;
    target.mLogRotatableImageView = null;
    target.mSettingRotatableImageView = null;
    target.mCloseRotatableImageView = null;
    target.mBannerAdContainer = null;
    target.mAdCover = null;
    target.mRecyclerView = null;
    target.mWebView = null;

    // Listeners are removed through the saved views, because the service's fields were already set
    // to null above.
    iconView.setOnClickListener(null);
    iconView.setOnTouchListener(null);
    iconView = null;
    playView.setOnClickListener(null);
    playView = null;
    logView.setOnClickListener(null);
    logView = null;
    settingView.setOnClickListener(null);
    settingView = null;
    closeView.setOnClickListener(null);
    closeView = null;
    coverView.setOnClickListener(null);
    coverView = null;
  }
}
