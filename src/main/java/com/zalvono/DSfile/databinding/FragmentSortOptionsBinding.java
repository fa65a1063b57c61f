/*
 * Binds the sort-options layout to typed, final fields: two radio groups, the radio buttons, a
 * title bar and a nested bottom-bar binding. inflate builds fragment_sort_options and optionally
 * attaches it, then delegates to bind, which resolves each child by id and calls the private
 * constructor. The first required view that bind cannot find ends the process with an exception
 * naming its id, so every returned instance is complete.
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

/**
 * Instances are created only through bind, because the constructor is private and bind is the only
 * place that calls it.
 */
public final class FragmentSortOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  /**
   * Stored as a nested binding, so the bottom bar's children are already resolved when this object
   * exists.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final RadioButton sortAsc;

  @NonNull
  public final RadioButton sortAtime;

  @NonNull
  public final RadioButton sortCrtime;

  @NonNull
  public final RadioButton sortDesc;

  @NonNull
  public final RadioButton sortFiletype;

  @NonNull
  public final RadioButton sortGroup;

  @NonNull
  public final RadioButton sortMtime;

  @NonNull
  public final RadioButton sortName;

  @NonNull
  public final RadioGroup sortOrder;

  @NonNull
  public final RadioButton sortOwner;

  @NonNull
  public final RadioButton sortPrivilege;

  @NonNull
  public final RadioButton sortSize;

  @NonNull
  public final RadioGroup sortType;

  /**
   * Performs pure assignment; bind guarantees every argument is non-null and of the declared type
   * before it calls this constructor.
   */
  private FragmentSortOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fakeActionbar, @NonNull TextView fakeActionbarTitle,
      @NonNull SelectModeBottomBinding selectionModeBottom, @NonNull RadioButton sortAsc,
      @NonNull RadioButton sortAtime, @NonNull RadioButton sortCrtime, @NonNull RadioButton sortDesc,
      @NonNull RadioButton sortFiletype, @NonNull RadioButton sortGroup, @NonNull RadioButton sortMtime,
      @NonNull RadioButton sortName, @NonNull RadioGroup sortOrder, @NonNull RadioButton sortOwner,
      @NonNull RadioButton sortPrivilege, @NonNull RadioButton sortSize,
      @NonNull RadioGroup sortType) {
    this.rootView = rootView;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.selectionModeBottom = selectionModeBottom;
    this.sortAsc = sortAsc;
    this.sortAtime = sortAtime;
    this.sortCrtime = sortCrtime;
    this.sortDesc = sortDesc;
    this.sortFiletype = sortFiletype;
    this.sortGroup = sortGroup;
    this.sortMtime = sortMtime;
    this.sortName = sortName;
    this.sortOrder = sortOrder;
    this.sortOwner = sortOwner;
    this.sortPrivilege = sortPrivilege;
    this.sortSize = sortSize;
    this.sortType = sortType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSortOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSortOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false, so the returned view is the layout root itself, while a
    // non-null parent still provides its layout params.
    View root = inflater.inflate(R.layout.fragment_sort_options, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it without
    // a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSortOptionsBinding bind(@NonNull View rootView) {
    // Tracks the id last looked up, so the error path can name the missing view after a break.
    int id;
    // A break from this labelled block means some lookup returned null; falling through to the
    // return means all sixteen views were found.
    missingId: {
      id = R.id.fake_actionbar;
      // Returns null when no descendant has the id; a view of another class under the id fails the
      // implicit cast to the local's type.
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
      // Fetched as a plain View and handed to SelectModeBottomBinding.bind to build the nested
      // binding.
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      id = R.id.sort_asc;
      RadioButton sortAsc = ViewBindings.findChildViewById(rootView, id);
      if (sortAsc == null) {
        break missingId;
      }

      id = R.id.sort_atime;
      RadioButton sortAtime = ViewBindings.findChildViewById(rootView, id);
      if (sortAtime == null) {
        break missingId;
      }

      id = R.id.sort_crtime;
      RadioButton sortCrtime = ViewBindings.findChildViewById(rootView, id);
      if (sortCrtime == null) {
        break missingId;
      }

      id = R.id.sort_desc;
      RadioButton sortDesc = ViewBindings.findChildViewById(rootView, id);
      if (sortDesc == null) {
        break missingId;
      }

      id = R.id.sort_filetype;
      RadioButton sortFiletype = ViewBindings.findChildViewById(rootView, id);
      if (sortFiletype == null) {
        break missingId;
      }

      id = R.id.sort_group;
      RadioButton sortGroup = ViewBindings.findChildViewById(rootView, id);
      if (sortGroup == null) {
        break missingId;
      }

      id = R.id.sort_mtime;
      RadioButton sortMtime = ViewBindings.findChildViewById(rootView, id);
      if (sortMtime == null) {
        break missingId;
      }

      id = R.id.sort_name;
      RadioButton sortName = ViewBindings.findChildViewById(rootView, id);
      if (sortName == null) {
        break missingId;
      }

      id = R.id.sort_order;
      // Radio groups are checked the same way as buttons; the lookup confirms only presence and
      // class, not which buttons sit inside each group.
      RadioGroup sortOrder = ViewBindings.findChildViewById(rootView, id);
      if (sortOrder == null) {
        break missingId;
      }

      id = R.id.sort_owner;
      RadioButton sortOwner = ViewBindings.findChildViewById(rootView, id);
      if (sortOwner == null) {
        break missingId;
      }

      id = R.id.sort_privilege;
      RadioButton sortPrivilege = ViewBindings.findChildViewById(rootView, id);
      if (sortPrivilege == null) {
        break missingId;
      }

      id = R.id.sort_size;
      RadioButton sortSize = ViewBindings.findChildViewById(rootView, id);
      if (sortSize == null) {
        break missingId;
      }

      id = R.id.sort_type;
      RadioGroup sortType = ViewBindings.findChildViewById(rootView, id);
      if (sortType == null) {
        break missingId;
      }

      // The order of the arguments must follow the constructor's parameters, because most of them
      // are RadioButtons and a swapped pair would still compile but bind the wrong view.
      return new FragmentSortOptionsBinding((LinearLayout) rootView, fakeActionbar, fakeActionbarTitle,
          binding_selectionModeBottom, sortAsc, sortAtime, sortCrtime, sortDesc, sortFiletype,
          sortGroup, sortMtime, sortName, sortOrder, sortOwner, sortPrivilege, sortSize, sortType);
    }
    // Turns the failing id into its package:type/entry name, and because lookups follow
    // alphabetical id order, the name reported is the first absent view in that order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
