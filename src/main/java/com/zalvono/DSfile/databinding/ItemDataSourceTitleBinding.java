/*
 * Binds the item_data_source_title row, which has a divider and a drop-down text view but no check
 * image. bind works in a fixed order: the divider, then the root as item layout, then
 * tv_drop_down. It throws naming the first id it cannot find.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class ItemDataSourceTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ItemDividerOverLightBinding divider;

  @NonNull
  public final LinearLayout itemLayout;

  @NonNull
  public final TextView tvDropDown;

  private ItemDataSourceTitleBinding(@NonNull LinearLayout rootView,
      @NonNull ItemDividerOverLightBinding divider, @NonNull LinearLayout itemLayout,
      @NonNull TextView tvDropDown) {
    this.rootView = rootView;
    this.divider = divider;
    this.itemLayout = itemLayout;
    this.tvDropDown = tvDropDown;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDataSourceTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDataSourceTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_data_source_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDataSourceTitleBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }
      // ItemDividerOverLightBinding.bind only wraps the view, so this step cannot fail once the
      // divider has been found.
      ItemDividerOverLightBinding binding_divider = ItemDividerOverLightBinding.bind(divider);

      // itemLayout aliases the root, so changes made through either field affect the same row
      // view.
      LinearLayout itemLayout = (LinearLayout) rootView;

      // If tv_drop_down is absent, id holds R.id.tv_drop_down at the break and the message names
      // it.
      id = R.id.tv_drop_down;
      TextView tvDropDown = ViewBindings.findChildViewById(rootView, id);
      if (tvDropDown == null) {
        break missingId;
      }

      return new ItemDataSourceTitleBinding((LinearLayout) rootView, binding_divider, itemLayout,
          tvDropDown);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
