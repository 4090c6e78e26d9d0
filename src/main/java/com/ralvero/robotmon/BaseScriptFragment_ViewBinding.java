/*
 * Fills BaseScriptFragment's swipe layout, list and placeholder fields from its inflated layout,
 * and clears them in unbind. The constructor throws if an id is missing or the view has the wrong
 * type. After unbind the fragment's fields are null, which setRefreshing tolerates.
 */
package com.ralvero.robotmon;

import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvero.robotmon.widgets.PlaceholderLayout;

public class BaseScriptFragment_ViewBinding implements Unbinder {
  private BaseScriptFragment fragmentTarget;

  @UiThread
  public BaseScriptFragment_ViewBinding(BaseScriptFragment target, View source) {
    this.fragmentTarget = target;

    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mPlaceholderLayout = Utils.findRequiredViewAsType(source, R.id.placeholder_layout, "field 'mPlaceholderLayout'", PlaceholderLayout.class);
  }

  @Override
  public void unbind() {
    BaseScriptFragment target = this.fragmentTarget;
    // A second unbind throws instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragmentTarget = null;

    target.mSwipeRefreshLayout = null;
    target.mRecyclerView = null;
    target.mPlaceholderLayout = null;
  }
}
