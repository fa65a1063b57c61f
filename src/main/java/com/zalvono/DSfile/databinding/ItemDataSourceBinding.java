/*
 * Binds one item_data_source row: a nested divider binding, a check-mark ImageView and a drop-down
 * TextView, plus the row's own LinearLayout. bind first resolves the divider and wraps it in
 * ItemDividerOverLightBinding. It then treats the root as the item layout and finds the two
 * remaining children. Any miss stops the sequence and throws with the name of the view that was
 * being sought.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class ItemDataSourceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ItemDividerOverLightBinding divider;

  @NonNull
  public final LinearLayout itemLayout;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final TextView tvDropDown;

  private ItemDataSourceBinding(@NonNull LinearLayout rootView,
      @NonNull ItemDividerOverLightBinding divider, @NonNull LinearLayout itemLayout,
      @NonNull ImageView ivCheck, @NonNull TextView tvDropDown) {
    this.rootView = rootView;
    this.divider = divider;
    this.itemLayout = itemLayout;
    this.ivCheck = ivCheck;
    this.tvDropDown = tvDropDown;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDataSourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDataSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_data_source, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDataSourceBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      // The divider is checked first, so a row missing both the divider and iv_check reports
      // divider.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }
      // The divider is found as a plain View and only wrapped, so callers reach it through
      // divider.getRoot, and this step adds no lookup that could fail.
      ItemDividerOverLightBinding binding_divider = ItemDividerOverLightBinding.bind(divider);

      // itemLayout is the root under another name; both fields point at the same LinearLayout, and
      // a non-LinearLayout root throws ClassCastException here.
      LinearLayout itemLayout = (LinearLayout) rootView;

      id = R.id.iv_check;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.tv_drop_down;
      TextView tvDropDown = ViewBindings.findChildViewById(rootView, id);
      if (tvDropDown == null) {
        break missingId;
      }

      // The root is cast a second time; the earlier cast has already thrown if its type was wrong.
      return new ItemDataSourceBinding((LinearLayout) rootView, binding_divider, itemLayout,
          ivCheck, tvDropDown);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
