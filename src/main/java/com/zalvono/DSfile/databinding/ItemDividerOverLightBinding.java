/*
 * Wraps the item_divider_over_light view without looking up any children. The data-source row
 * bindings also use this class as their nested divider binding.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvono.DSfile.R;

public final class ItemDividerOverLightBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private ItemDividerOverLightBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDividerOverLightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDividerOverLightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_divider_over_light, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDividerOverLightBinding bind(@NonNull View rootView) {
    // The NonNull annotation is not enforced at run time; this guard gives a null input an
    // exception named rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No cast is made, so a view of any type is accepted as the divider root.
    return new ItemDividerOverLightBinding(rootView);
  }
}
