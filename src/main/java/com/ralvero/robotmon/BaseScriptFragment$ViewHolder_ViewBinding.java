/*
 * Puts the child views of one script list row into the fields of a BaseScriptFragment.ViewHolder,
 * and clears those fields again later. The constructor finds each view by id inside the row and
 * stores it in the matching field. unbind sets the same fields back to null and may run only once.
 */
package com.ralvero.robotmon;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BaseScriptFragment$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept so that unbind can reach the holder. It is null after unbind, and that is how a second
   * unbind call is detected.
   */
  private BaseScriptFragment.ViewHolder viewHolderTarget;

  @UiThread
  public BaseScriptFragment$ViewHolder_ViewBinding(BaseScriptFragment.ViewHolder target, View source) {
    this.viewHolderTarget = target;

    // Each lookup throws if the id is not found in the row or if the view is not the stated class.
    // The quoted text names the field in that error message.
    target.mScriptContainer = Utils.findRequiredViewAsType(source, R.id.script_container, "field 'mScriptContainer'", LinearLayout.class);
    target.mIconImageView = Utils.findRequiredViewAsType(source, R.id.iv_type, "field 'mIconImageView'", ImageView.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'mTitleTextView'", TextView.class);
    target.mPackageNameTextView = Utils.findRequiredViewAsType(source, R.id.txt_package_name, "field 'mPackageNameTextView'", TextView.class);
    target.mVersionLayout = Utils.findRequiredViewAsType(source, R.id.layout_version, "field 'mVersionLayout'", LinearLayout.class);
    target.mCurrentVersionTextView = Utils.findRequiredViewAsType(source, R.id.txt_current_version, "field 'mCurrentVersionTextView'", TextView.class);
    target.mLatestVersionTextView = Utils.findRequiredViewAsType(source, R.id.txt_latest_version, "field 'mLatestVersionTextView'", TextView.class);
    target.mOfficialTextView = Utils.findRequiredViewAsType(source, R.id.txt_official, "field 'mOfficialTextView'", LinearLayout.class);
    target.mUpdateTextView = Utils.findRequiredViewAsType(source, R.id.txt_update, "field 'mUpdateTextView'", TextView.class);
    target.mAdBannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_ad_container, "field 'mAdBannerContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    BaseScriptFragment.ViewHolder target = this.viewHolderTarget;
    // A repeated unbind fails loudly here instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later call is rejected by the check above.
    this.viewHolderTarget = null;

    target.mScriptContainer = null;
    target.mIconImageView = null;
    target.mTitleTextView = null;
    target.mPackageNameTextView = null;
    target.mVersionLayout = null;
    target.mCurrentVersionTextView = null;
    target.mLatestVersionTextView = null;
    target.mOfficialTextView = null;
    target.mUpdateTextView = null;
    target.mAdBannerContainer = null;
  }
}
