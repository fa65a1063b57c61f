/*
 * Binds the tablet resource-list layout to typed references. inflate turns the layout resource
 * into views and hands the root to bind, which looks up seven required children, two of them
 * included sub-layouts wrapped in their own bindings, and then builds the holder through the
 * private constructor. Lookups run in a fixed order, and the first one that finds nothing stops
 * the bind with a NullPointerException naming that id, so callers get either a complete binding or
 * an exception. getRoot returns the same root view that bind received.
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

public final class FragmentResourceListTabletBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout ResourceListLayout;

  @NonNull
  public final FrameLayout ResourceListList;

  @NonNull
  public final LinearLayout ResourceListListLayout;

  @NonNull
  public final FrameLayout ResourceListMain;

  @NonNull
  public final FrameLayout ResourceListMainLayout;

  /**
   * Held as the included layout's own binding rather than a bare view; that layout's children are
   * resolved by SelectModeBottomBinding.bind while this class binds.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final SelectModeTopBinding selectionModeTop;

  /**
   * Private, so instances come only from bind, which passes references it has already checked for
   * null.
   */
  private FragmentResourceListTabletBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout ResourceListLayout, @NonNull FrameLayout ResourceListList,
      @NonNull LinearLayout ResourceListListLayout, @NonNull FrameLayout ResourceListMain,
      @NonNull FrameLayout ResourceListMainLayout, @NonNull SelectModeBottomBinding selectionModeBottom,
      @NonNull SelectModeTopBinding selectionModeTop) {
    this.rootView = rootView;
    this.ResourceListLayout = ResourceListLayout;
    this.ResourceListList = ResourceListList;
    this.ResourceListListLayout = ResourceListListLayout;
    this.ResourceListMain = ResourceListMain;
    this.ResourceListMainLayout = ResourceListMainLayout;
    this.selectionModeBottom = selectionModeBottom;
    this.selectionModeTop = selectionModeTop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentResourceListTabletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentResourceListTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params suited to
    // parent's type without adding the root; attaching happens below, so parent must be non-null
    // whenever attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.fragment_resource_list_tablet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentResourceListTabletBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing child can be reported by resource name.
    int id;
    missingId: {
      id = R.id.ResourceList_Layout;
      // The assignment casts the found view, so a view with this id of another class throws
      // ClassCastException here instead of reaching the missing-id report.
      LinearLayout ResourceListLayout = ViewBindings.findChildViewById(rootView, R.id.ResourceList_Layout);
      if (ResourceListLayout == null) {
        break missingId;
      }

      id = R.id.ResourceList_List;
      FrameLayout ResourceListList = ViewBindings.findChildViewById(rootView, R.id.ResourceList_List);
      if (ResourceListList == null) {
        break missingId;
      }

      id = R.id.ResourceList_List_Layout;
      LinearLayout ResourceListListLayout = ViewBindings.findChildViewById(rootView, R.id.ResourceList_List_Layout);
      if (ResourceListListLayout == null) {
        break missingId;
      }

      id = R.id.ResourceList_Main;
      FrameLayout ResourceListMain = ViewBindings.findChildViewById(rootView, R.id.ResourceList_Main);
      if (ResourceListMain == null) {
        break missingId;
      }

      id = R.id.ResourceList_Main_Layout;
      FrameLayout ResourceListMainLayout = ViewBindings.findChildViewById(rootView, R.id.ResourceList_Main_Layout);
      if (ResourceListMainLayout == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, R.id.selection_mode_bottom);
      if (selectionModeBottom == null) {
        break missingId;
      }
      // The nested bind can throw for its own missing children before selection_mode_top is even
      // looked up.
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      id = R.id.selection_mode_top;
      View selectionModeTop = ViewBindings.findChildViewById(rootView, R.id.selection_mode_top);
      if (selectionModeTop == null) {
        break missingId;
      }
      SelectModeTopBinding binding_selectionModeTop = SelectModeTopBinding.bind(selectionModeTop);

      // The cast requires the layout's root to be a LinearLayout.
      return new FragmentResourceListTabletBinding((LinearLayout) rootView, ResourceListLayout,
          ResourceListList, ResourceListListLayout, ResourceListMain, ResourceListMainLayout,
          binding_selectionModeBottom, binding_selectionModeTop);
    }
    // Reached only through a break, with id holding the first lookup that returned null; if both
    // ResourceList_Main and selection_mode_top are absent, the message names only
    // ResourceList_Main.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
