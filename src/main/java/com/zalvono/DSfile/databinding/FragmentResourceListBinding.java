/*
 * Binds the fragment_resource_list layout, whose required parts are one FrameLayout container and
 * two included selection bars. bind finds the container, then binds the bottom and top includes
 * through their own binding classes in that order, and builds the instance only when all three
 * succeed.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class FragmentResourceListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout ResourceListMain;

  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final SelectModeTopBinding selectionModeTop;

  private FragmentResourceListBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout ResourceListMain,
      @NonNull SelectModeBottomBinding selectionModeBottom,
      @NonNull SelectModeTopBinding selectionModeTop) {
    this.rootView = rootView;
    this.ResourceListMain = ResourceListMain;
    this.selectionModeBottom = selectionModeBottom;
    this.selectionModeTop = selectionModeTop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentResourceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentResourceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; when attachToParent is true, the next step calls
    // addView on it, so it must be non-null.
    View root = inflater.inflate(R.layout.fragment_resource_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentResourceListBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.ResourceList_Main;
      FrameLayout ResourceListMain = ViewBindings.findChildViewById(rootView, id);
      if (ResourceListMain == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      // The bottom bar is bound before the top bar is looked up, so a fault inside the bottom
      // include is reported first, even if selection_mode_top is also missing.
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      id = R.id.selection_mode_top;
      View selectionModeTop = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeTop == null) {
        break missingId;
      }
      // The top bar follows the same pattern; its nested bind may throw its own exception for
      // views inside that include.
      SelectModeTopBinding binding_selectionModeTop = SelectModeTopBinding.bind(selectionModeTop);

      // rootView must be a LinearLayout for this cast to succeed; otherwise a ClassCastException
      // follows the successful lookups.
      return new FragmentResourceListBinding((LinearLayout) rootView, ResourceListMain,
          binding_selectionModeBottom, binding_selectionModeTop);
    }
    // For example, if ResourceList_Main is present but selection_mode_bottom is absent, id is
    // R.id.selection_mode_bottom here and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
