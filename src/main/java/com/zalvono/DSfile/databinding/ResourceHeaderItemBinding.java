/*
 * Wraps the resource_header_item layout, a LinearLayout root that is also published as
 * resourceItem. bind performs no child lookups, so it only checks for null and casts.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvono.DSfile.R;

public final class ResourceHeaderItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Alias of the root: this field and getRoot return the same object.
   */
  @NonNull
  public final LinearLayout resourceItem;

  private ResourceHeaderItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout resourceItem) {
    this.rootView = rootView;
    this.resourceItem = resourceItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResourceHeaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResourceHeaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only reads layout params from parent. The addView below attaches when requested
    // and fails with a null parent.
    View root = inflater.inflate(R.layout.resource_header_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResourceHeaderItemBinding bind(@NonNull View rootView) {
    // Explicit guard, so a null argument yields an exception naming rootView before the cast runs.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here.
    LinearLayout resourceItem = (LinearLayout) rootView;

    return new ResourceHeaderItemBinding((LinearLayout) rootView, resourceItem);
  }
}
