/*
 * Fills MainActivity's toolbar, tab, pager, banner, progress and button fields from its layout,
 * and forwards taps on the upgrade text, the points text and the floating action button to the
 * activity's handler methods. Views that carry a listener are also kept in this object, so unbind
 * can detach the listeners after clearing the activity's fields. unbind may run only once.
 */
package com.ralvero.robotmon;

import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pnikosis.materialishprogress.ProgressWheel;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which makes a second unbind throw.
   */
  private MainActivity mainActivityTarget;

  /**
   * The three clickable views, kept only so unbind can remove their click listeners.
   */
  private View upgradeView;
  private View pointsView;
  private View fabView;

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.mainActivityTarget = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mServiceTextView = Utils.findRequiredViewAsType(source, R.id.txt_service, "field 'mServiceTextView'", TextView.class);

    View view;
    // Found and then cast in two steps, so the same view serves both the field and the click
    // listener. The description names both for the error thrown when the id is missing.
    view = Utils.findRequiredView(source, R.id.txt_upgrade, "field 'mUpgradeTextView' and method 'onUpgradeTextViewClick'");
    target.mUpgradeTextView = Utils.castView(view, R.id.txt_upgrade, "field 'mUpgradeTextView'", TextView.class);
    upgradeView = view;

    // Debouncing drops extra clicks that arrive before the main thread's next posted task, so one
    // quick double tap calls onUpgradeTextViewClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
          target.onUpgradeTextViewClick();
      }
    });

    view = Utils.findRequiredView(source, R.id.txt_points, "field 'mPointsTextView' and method 'onPointsTextViewClick'");
    target.mPointsTextView = Utils.castView(view, R.id.txt_points, "field 'mPointsTextView'", TextView.class);
    pointsView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
          target.onPointsTextViewClick();
      }
    });

    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    // The banner container uses its own id, banner_ad_main_container, which is different from the
    // banner id used in the script rows.
    target.mAdBannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_ad_main_container, "field 'mAdBannerContainer'", RelativeLayout.class);
    target.mProgressWheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'mProgressWheel'", ProgressWheel.class);

    // The floating action button is bound with its click handler the same way as the two text
    // views above.
    view = Utils.findRequiredView(source, R.id.fab, "field 'mEasyServiceButton' and method 'onFabClick'");
    target.mEasyServiceButton = Utils.castView(view, R.id.fab, "field 'mEasyServiceButton'", FloatingActionButton.class);
    fabView = view;

    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
          target.onFabClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.mainActivityTarget;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.mainActivityTarget = null;

    target.mToolbar = null;
    target.mServiceTextView = null;
    target.mUpgradeTextView = null;
    target.mPointsTextView = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mAdBannerContainer = null;
    target.mProgressWheel = null;
    target.mEasyServiceButton = null;

    // Listeners are detached through the saved views, because the activity's fields were already
    // nulled above.
    upgradeView.setOnClickListener(null);
    upgradeView = null;
    pointsView.setOnClickListener(null);
    pointsView = null;
    fabView.setOnClickListener(null);
    fabView = null;
  }
}
