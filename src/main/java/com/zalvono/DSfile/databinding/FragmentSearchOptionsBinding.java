/*
 * Binds the views of the fragment_search_options layout into one object of typed, non-null
 * references. inflate loads the layout and hands its root to bind. bind looks up each required
 * child by resource ID in a fixed order and stops at the first one that is absent, throwing a
 * NullPointerException that names it. The child with ID selection_mode_bottom is not kept as a
 * View; it is wrapped in its own SelectModeBottomBinding. Because the constructor is private,
 * every instance comes out of bind with all of its references already filled.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class FragmentSearchOptionsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, cast to LinearLayout in bind and handed out only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  /**
   * Each date bound is a row of four views: a CheckBox, a content TextView, an image and a title.
   * The to-bound below repeats the same set.
   */
  @NonNull
  public final CheckBox searchDateFromCheckBox;

  @NonNull
  public final TextView searchDateFromContent;

  @NonNull
  public final ImageView searchDateFromImage;

  @NonNull
  public final TextView searchDateFromTitle;

  @NonNull
  public final CheckBox searchDateToCheckBox;

  @NonNull
  public final TextView searchDateToContent;

  @NonNull
  public final ImageView searchDateToImage;

  @NonNull
  public final TextView searchDateToTitle;

  @NonNull
  public final TextView searchDateTypeContent;

  @NonNull
  public final ImageView searchDateTypeImage;

  @NonNull
  public final TextView searchDateTypeTitle;

  @NonNull
  public final TextView searchFileTypeContent;

  @NonNull
  public final ImageView searchFileTypeImage;

  @NonNull
  public final TextView searchFileTypeTitle;

  /**
   * The keyword and both size bounds are EditText fields the user types into, while the date,
   * type, location and owner values sit in plain TextViews.
   */
  @NonNull
  public final EditText searchKeyword;

  @NonNull
  public final TextView searchLocationContent;

  @NonNull
  public final ImageView searchLocationImage;

  @NonNull
  public final TextView searchLocationTitle;

  @NonNull
  public final TextView searchOwnerContent;

  /**
   * The owner row also has a RelativeLayout container and a Spinner, which the other rows do not
   * have.
   */
  @NonNull
  public final RelativeLayout searchOwnerDataLayout;

  @NonNull
  public final TextView searchOwnerGroupTitle;

  @NonNull
  public final ImageView searchOwnerImage;

  @NonNull
  public final Spinner searchOwnerSpinner;

  @NonNull
  public final EditText searchSizeFromContent;

  @NonNull
  public final EditText searchSizeToContent;

  /**
   * Stored as the nested binding of the included selection_mode_bottom view rather than as a View,
   * so its children are reached through this object.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  /**
   * Private, so the only path to an instance is bind, which has already checked every argument for
   * null before calling this.
   */
  private FragmentSearchOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fakeActionbar, @NonNull TextView fakeActionbarTitle,
      @NonNull CheckBox searchDateFromCheckBox, @NonNull TextView searchDateFromContent,
      @NonNull ImageView searchDateFromImage, @NonNull TextView searchDateFromTitle,
      @NonNull CheckBox searchDateToCheckBox, @NonNull TextView searchDateToContent,
      @NonNull ImageView searchDateToImage, @NonNull TextView searchDateToTitle,
      @NonNull TextView searchDateTypeContent, @NonNull ImageView searchDateTypeImage,
      @NonNull TextView searchDateTypeTitle, @NonNull TextView searchFileTypeContent,
      @NonNull ImageView searchFileTypeImage, @NonNull TextView searchFileTypeTitle,
      @NonNull EditText searchKeyword, @NonNull TextView searchLocationContent,
      @NonNull ImageView searchLocationImage, @NonNull TextView searchLocationTitle,
      @NonNull TextView searchOwnerContent, @NonNull RelativeLayout searchOwnerDataLayout,
      @NonNull TextView searchOwnerGroupTitle, @NonNull ImageView searchOwnerImage,
      @NonNull Spinner searchOwnerSpinner, @NonNull EditText searchSizeFromContent,
      @NonNull EditText searchSizeToContent,
      @NonNull SelectModeBottomBinding selectionModeBottom) {
    this.rootView = rootView;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.searchDateFromCheckBox = searchDateFromCheckBox;
    this.searchDateFromContent = searchDateFromContent;
    this.searchDateFromImage = searchDateFromImage;
    this.searchDateFromTitle = searchDateFromTitle;
    this.searchDateToCheckBox = searchDateToCheckBox;
    this.searchDateToContent = searchDateToContent;
    this.searchDateToImage = searchDateToImage;
    this.searchDateToTitle = searchDateToTitle;
    this.searchDateTypeContent = searchDateTypeContent;
    this.searchDateTypeImage = searchDateTypeImage;
    this.searchDateTypeTitle = searchDateTypeTitle;
    this.searchFileTypeContent = searchFileTypeContent;
    this.searchFileTypeImage = searchFileTypeImage;
    this.searchFileTypeTitle = searchFileTypeTitle;
    this.searchKeyword = searchKeyword;
    this.searchLocationContent = searchLocationContent;
    this.searchLocationImage = searchLocationImage;
    this.searchLocationTitle = searchLocationTitle;
    this.searchOwnerContent = searchOwnerContent;
    this.searchOwnerDataLayout = searchOwnerDataLayout;
    this.searchOwnerGroupTitle = searchOwnerGroupTitle;
    this.searchOwnerImage = searchOwnerImage;
    this.searchOwnerSpinner = searchOwnerSpinner;
    this.searchSizeFromContent = searchSizeFromContent;
    this.searchSizeToContent = searchSizeToContent;
    this.selectionModeBottom = selectionModeBottom;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater cannot turn the layout root's layout_ attributes into
    // LayoutParams. The caller then has to supply them when it adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, because with true LayoutInflater would return the parent
    // instead of the layout root and bind would search the wrong view. The parent is still passed
    // so the root gets LayoutParams that fit it.
    View root = inflater.inflate(R.layout.fragment_search_options, parent, false);
    if (attachToParent) {
      // Attaching is done by hand after inflating, so a true attachToParent needs a non-null
      // parent, since addView is called on it directly.
      parent.addView(root);
    }
    // The root is already in parent at this point, so an exception from bind for a missing view
    // leaves it attached.
    return bind(root);
  }

  /**
   * Inflates nothing itself, so it also works on a view tree built elsewhere, as long as every
   * required ID exists somewhere beneath rootView.
   */
  @NonNull
  public static FragmentSearchOptionsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out of the block to the shared error below.
    int id;
    missingId: {
      // id is set before every lookup so that after a break it still holds the ID that was not
      // found. For example, if search_keyword is absent, the error names search_keyword and the
      // lookups after it never run.
      id = R.id.fake_actionbar;
      // findChildViewById searches below rootView and returns its match typed to the variable. A
      // view with this ID but of another class fails with ClassCastException rather than the
      // missing-view error.
      LinearLayout fakeActionbar = ViewBindings.findChildViewById(rootView, id);
      if (fakeActionbar == null) {
        break missingId;
      }

      id = R.id.fake_actionbar_title;
      TextView fakeActionbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (fakeActionbarTitle == null) {
        break missingId;
      }

      id = R.id.search_date_from_checkBox;
      CheckBox searchDateFromCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (searchDateFromCheckBox == null) {
        break missingId;
      }

      id = R.id.search_date_from_content;
      TextView searchDateFromContent = ViewBindings.findChildViewById(rootView, id);
      if (searchDateFromContent == null) {
        break missingId;
      }

      id = R.id.search_date_from_image;
      ImageView searchDateFromImage = ViewBindings.findChildViewById(rootView, id);
      if (searchDateFromImage == null) {
        break missingId;
      }

      id = R.id.search_date_from_title;
      TextView searchDateFromTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchDateFromTitle == null) {
        break missingId;
      }

      id = R.id.search_date_to_checkBox;
      CheckBox searchDateToCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (searchDateToCheckBox == null) {
        break missingId;
      }

      id = R.id.search_date_to_content;
      TextView searchDateToContent = ViewBindings.findChildViewById(rootView, id);
      if (searchDateToContent == null) {
        break missingId;
      }

      id = R.id.search_date_to_image;
      ImageView searchDateToImage = ViewBindings.findChildViewById(rootView, id);
      if (searchDateToImage == null) {
        break missingId;
      }

      id = R.id.search_date_to_title;
      TextView searchDateToTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchDateToTitle == null) {
        break missingId;
      }

      id = R.id.search_date_type_content;
      TextView searchDateTypeContent = ViewBindings.findChildViewById(rootView, id);
      if (searchDateTypeContent == null) {
        break missingId;
      }

      id = R.id.search_date_type_image;
      ImageView searchDateTypeImage = ViewBindings.findChildViewById(rootView, id);
      if (searchDateTypeImage == null) {
        break missingId;
      }

      id = R.id.search_date_type_title;
      TextView searchDateTypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchDateTypeTitle == null) {
        break missingId;
      }

      id = R.id.search_file_type_content;
      TextView searchFileTypeContent = ViewBindings.findChildViewById(rootView, id);
      if (searchFileTypeContent == null) {
        break missingId;
      }

      id = R.id.search_file_type_image;
      ImageView searchFileTypeImage = ViewBindings.findChildViewById(rootView, id);
      if (searchFileTypeImage == null) {
        break missingId;
      }

      id = R.id.search_file_type_title;
      TextView searchFileTypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchFileTypeTitle == null) {
        break missingId;
      }

      id = R.id.search_keyword;
      EditText searchKeyword = ViewBindings.findChildViewById(rootView, id);
      if (searchKeyword == null) {
        break missingId;
      }

      id = R.id.search_location_content;
      TextView searchLocationContent = ViewBindings.findChildViewById(rootView, id);
      if (searchLocationContent == null) {
        break missingId;
      }

      id = R.id.search_location_image;
      ImageView searchLocationImage = ViewBindings.findChildViewById(rootView, id);
      if (searchLocationImage == null) {
        break missingId;
      }

      id = R.id.search_location_title;
      TextView searchLocationTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchLocationTitle == null) {
        break missingId;
      }

      id = R.id.search_owner_content;
      TextView searchOwnerContent = ViewBindings.findChildViewById(rootView, id);
      if (searchOwnerContent == null) {
        break missingId;
      }

      id = R.id.search_owner_data_layout;
      RelativeLayout searchOwnerDataLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchOwnerDataLayout == null) {
        break missingId;
      }

      id = R.id.search_owner_group_title;
      TextView searchOwnerGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchOwnerGroupTitle == null) {
        break missingId;
      }

      id = R.id.search_owner_image;
      ImageView searchOwnerImage = ViewBindings.findChildViewById(rootView, id);
      if (searchOwnerImage == null) {
        break missingId;
      }

      id = R.id.search_owner_spinner;
      Spinner searchOwnerSpinner = ViewBindings.findChildViewById(rootView, id);
      if (searchOwnerSpinner == null) {
        break missingId;
      }

      id = R.id.search_size_from_content;
      EditText searchSizeFromContent = ViewBindings.findChildViewById(rootView, id);
      if (searchSizeFromContent == null) {
        break missingId;
      }

      id = R.id.search_size_to_content;
      EditText searchSizeToContent = ViewBindings.findChildViewById(rootView, id);
      if (searchSizeToContent == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      // Fetched as a plain View because it is only handed on to the nested binding, not stored.
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      // This call sits outside the null checks, so anything SelectModeBottomBinding.bind throws
      // passes straight out of this method.
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      // Reached only when all 28 child lookups found a view. The cast assumes the layout's root is
      // a LinearLayout, and any other root type throws ClassCastException here.
      return new FragmentSearchOptionsBinding((LinearLayout) rootView, fakeActionbar,
          fakeActionbarTitle, searchDateFromCheckBox, searchDateFromContent, searchDateFromImage,
          searchDateFromTitle, searchDateToCheckBox, searchDateToContent, searchDateToImage,
          searchDateToTitle, searchDateTypeContent, searchDateTypeImage, searchDateTypeTitle,
          searchFileTypeContent, searchFileTypeImage, searchFileTypeTitle, searchKeyword,
          searchLocationContent, searchLocationImage, searchLocationTitle, searchOwnerContent,
          searchOwnerDataLayout, searchOwnerGroupTitle, searchOwnerImage, searchOwnerSpinner,
          searchSizeFromContent, searchSizeToContent, binding_selectionModeBottom);
    }
    // Turns the numeric ID into its resource name, in the package:id/entry form, so the message
    // names the layout entry instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, which keeps the @NonNull promise on bind for every caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
