/*
 * Binds the fragment_pin_sort_options layout. inflate builds the view tree, and bind finds its
 * action-bar views, an included bottom bar, two radio groups and five radio buttons by id before
 * creating the instance. The included bar is bound by SelectModeBottomBinding, so that bar's own
 * required views are checked partway through this lookup sequence.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class FragmentPinSortOptionsBinding implements ViewBinding {
  /**
   * Root of the bound tree; bind casts its argument to LinearLayout, so any other root type fails
   * there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  /**
   * A nested binding for the included bottom bar, which gives access to that bar's children rather
   * than only its root.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final RadioButton sortAsc;

  @NonNull
  public final RadioButton sortDesc;

  @NonNull
  public final RadioButton sortName;

  @NonNull
  public final RadioGroup sortOrder;

  @NonNull
  public final RadioButton sortSize;

  @NonNull
  public final RadioButton sortSource;

  @NonNull
  public final RadioGroup sortType;

  private FragmentPinSortOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fakeActionbar, @NonNull TextView fakeActionbarTitle,
      @NonNull SelectModeBottomBinding selectionModeBottom, @NonNull RadioButton sortAsc,
      @NonNull RadioButton sortDesc, @NonNull RadioButton sortName, @NonNull RadioGroup sortOrder,
      @NonNull RadioButton sortSize, @NonNull RadioButton sortSource,
      @NonNull RadioGroup sortType) {
    this.rootView = rootView;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.selectionModeBottom = selectionModeBottom;
    this.sortAsc = sortAsc;
    this.sortDesc = sortDesc;
    this.sortName = sortName;
    this.sortOrder = sortOrder;
    this.sortSize = sortSize;
    this.sortSource = sortSource;
    this.sortType = sortType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPinSortOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: with no parent, the root's layout_ attributes are not turned into layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPinSortOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_pin_sort_options, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, because addView is called on it here
      // before binding.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPinSortOptionsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.fake_actionbar;
      LinearLayout fakeActionbar = ViewBindings.findChildViewById(rootView, id);
      if (fakeActionbar == null) {
        break missingId;
      }

      id = R.id.fake_actionbar_title;
      TextView fakeActionbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (fakeActionbarTitle == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      // Fetched as a View because only the include's root is needed here; typing its children is
      // left to SelectModeBottomBinding.bind.
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      // If the included layout lacks one of its own views, this inner bind throws, and sort_asc
      // and the later ids are never looked up.
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      id = R.id.sort_asc;
      RadioButton sortAsc = ViewBindings.findChildViewById(rootView, id);
      if (sortAsc == null) {
        break missingId;
      }

      id = R.id.sort_desc;
      RadioButton sortDesc = ViewBindings.findChildViewById(rootView, id);
      if (sortDesc == null) {
        break missingId;
      }

      id = R.id.sort_name;
      RadioButton sortName = ViewBindings.findChildViewById(rootView, id);
      if (sortName == null) {
        break missingId;
      }

      id = R.id.sort_order;
      RadioGroup sortOrder = ViewBindings.findChildViewById(rootView, id);
      if (sortOrder == null) {
        break missingId;
      }

      id = R.id.sort_size;
      RadioButton sortSize = ViewBindings.findChildViewById(rootView, id);
      if (sortSize == null) {
        break missingId;
      }

      id = R.id.sort_source;
      RadioButton sortSource = ViewBindings.findChildViewById(rootView, id);
      if (sortSource == null) {
        break missingId;
      }

      id = R.id.sort_type;
      RadioGroup sortType = ViewBindings.findChildViewById(rootView, id);
      if (sortType == null) {
        break missingId;
      }

      // Reached with every lookup non-null; rootView must be a LinearLayout for this cast to
      // succeed.
      return new FragmentPinSortOptionsBinding((LinearLayout) rootView, fakeActionbar,
          fakeActionbarTitle, binding_selectionModeBottom, sortAsc, sortDesc, sortName, sortOrder,
          sortSize, sortSource, sortType);
    }
    // For example, if sort_type is missing but everything before it is present, id is
    // R.id.sort_type here and the message carries its full package:id/sort_type name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
