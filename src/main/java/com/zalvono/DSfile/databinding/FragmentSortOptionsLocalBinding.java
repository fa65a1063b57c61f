/*
 * Binds the local sort-options layout to typed fields: two radio groups, five radio buttons, a
 * title bar and a nested bottom-bar binding. inflate builds fragment_sort_options_local and
 * optionally attaches it, then bind resolves every child by id before the private constructor
 * stores them. If any required view is missing, bind throws with its resource name, so a returned
 * binding never holds an unset field.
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
 * Instances come only from bind, since the private constructor is called nowhere else.
 */
public final class FragmentSortOptionsLocalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  @NonNull
  public final RadioButton localSortAsc;

  @NonNull
  public final RadioButton localSortDesc;

  @NonNull
  public final RadioButton localSortMtime;

  @NonNull
  public final RadioButton localSortName;

  @NonNull
  public final RadioGroup localSortOrder;

  @NonNull
  public final RadioButton localSortSize;

  @NonNull
  public final RadioGroup localSortType;

  /**
   * Held as a nested binding, so its children are resolved during this class's bind and not on
   * first use.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  /**
   * Only stores its arguments; each one was found and type-checked by bind before this call.
   */
  private FragmentSortOptionsLocalBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fakeActionbar, @NonNull TextView fakeActionbarTitle,
      @NonNull RadioButton localSortAsc, @NonNull RadioButton localSortDesc,
      @NonNull RadioButton localSortMtime, @NonNull RadioButton localSortName,
      @NonNull RadioGroup localSortOrder, @NonNull RadioButton localSortSize,
      @NonNull RadioGroup localSortType, @NonNull SelectModeBottomBinding selectionModeBottom) {
    this.rootView = rootView;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.localSortAsc = localSortAsc;
    this.localSortDesc = localSortDesc;
    this.localSortMtime = localSortMtime;
    this.localSortName = localSortName;
    this.localSortOrder = localSortOrder;
    this.localSortSize = localSortSize;
    this.localSortType = localSortType;
    this.selectionModeBottom = selectionModeBottom;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSortOptionsLocalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSortOptionsLocalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout root itself comes back; a non-null parent still
    // supplies its layout params.
    View root = inflater.inflate(R.layout.fragment_sort_options_local, parent, false);
    // Calls addView directly, so parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSortOptionsLocalBinding bind(@NonNull View rootView) {
    // id always holds the most recent lookup, so after a break it names the missing view for the
    // message below.
    int id;
    // Any null lookup breaks out of this block; falling through it means all ten views exist.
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

      id = R.id.local_sort_asc;
      RadioButton localSortAsc = ViewBindings.findChildViewById(rootView, id);
      if (localSortAsc == null) {
        break missingId;
      }

      id = R.id.local_sort_desc;
      RadioButton localSortDesc = ViewBindings.findChildViewById(rootView, id);
      if (localSortDesc == null) {
        break missingId;
      }

      id = R.id.local_sort_mtime;
      RadioButton localSortMtime = ViewBindings.findChildViewById(rootView, id);
      if (localSortMtime == null) {
        break missingId;
      }

      id = R.id.local_sort_name;
      RadioButton localSortName = ViewBindings.findChildViewById(rootView, id);
      if (localSortName == null) {
        break missingId;
      }

      id = R.id.local_sort_order;
      // The group is checked only for presence and class; the lookup says nothing about which
      // buttons it contains.
      RadioGroup localSortOrder = ViewBindings.findChildViewById(rootView, id);
      if (localSortOrder == null) {
        break missingId;
      }

      id = R.id.local_sort_size;
      RadioButton localSortSize = ViewBindings.findChildViewById(rootView, id);
      if (localSortSize == null) {
        break missingId;
      }

      id = R.id.local_sort_type;
      RadioGroup localSortType = ViewBindings.findChildViewById(rootView, id);
      if (localSortType == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      // Looked up last because the ids run alphabetically, and fetched as a plain View to build
      // the nested SelectModeBottomBinding from it.
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      return new FragmentSortOptionsLocalBinding((LinearLayout) rootView, fakeActionbar,
          fakeActionbarTitle, localSortAsc, localSortDesc, localSortMtime, localSortName,
          localSortOrder, localSortSize, localSortType, binding_selectionModeBottom);
    }
    // Resolves the failing id to its package:type/entry name so the exception message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
