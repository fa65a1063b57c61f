/*
 * Binds the share-options layout to typed, final fields so callers read views directly instead of
 * searching for them. Control runs from inflate, which builds fragment_share_options_dsm6 and
 * optionally attaches it, to bind, which looks up each required child by id and passes the results
 * to the private constructor. bind checks the children in a fixed sequence, and the first missing
 * one ends the search with an exception that names it. A returned instance therefore has a
 * non-null reference in every field, including a nested binding for the included bottom bar.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

/**
 * Every instance is created in bind because the constructor is private, so a binding exists only
 * after all of its lookups have succeeded.
 */
public final class FragmentShareOptionsDsm6Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  @NonNull
  public final ImageView imageSelectStartDate;

  @NonNull
  public final ImageView imageSelectStartTime;

  @NonNull
  public final ImageView imageSelectStopDate;

  @NonNull
  public final ImageView imageSelectStopTime;

  @NonNull
  public final RelativeLayout layoutPasswordFirst;

  @NonNull
  public final RelativeLayout layoutPasswordSecond;

  @NonNull
  public final RelativeLayout layoutStartDate;

  @NonNull
  public final RelativeLayout layoutStartTime;

  @NonNull
  public final RelativeLayout layoutStopDate;

  @NonNull
  public final RelativeLayout layoutStopTime;

  @NonNull
  public final EditText passwordFirst;

  @NonNull
  public final EditText passwordSecond;

  /**
   * Holds a nested binding rather than a raw view, so the bottom bar's own children are resolved
   * when this class's bind runs, not later.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final TextView startDate;

  @NonNull
  public final TextView startTime;

  @NonNull
  public final TextView stopDate;

  @NonNull
  public final TextView stopTime;

  @NonNull
  public final Switch toggleIsPassword;

  @NonNull
  public final Switch toggleStartDate;

  @NonNull
  public final Switch toggleStopDate;

  /**
   * Only stores its arguments; bind has already done every lookup and null check, so no argument
   * can be null here.
   */
  private FragmentShareOptionsDsm6Binding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fakeActionbar, @NonNull TextView fakeActionbarTitle,
      @NonNull ImageView imageSelectStartDate, @NonNull ImageView imageSelectStartTime,
      @NonNull ImageView imageSelectStopDate, @NonNull ImageView imageSelectStopTime,
      @NonNull RelativeLayout layoutPasswordFirst, @NonNull RelativeLayout layoutPasswordSecond,
      @NonNull RelativeLayout layoutStartDate, @NonNull RelativeLayout layoutStartTime,
      @NonNull RelativeLayout layoutStopDate, @NonNull RelativeLayout layoutStopTime,
      @NonNull EditText passwordFirst, @NonNull EditText passwordSecond,
      @NonNull SelectModeBottomBinding selectionModeBottom, @NonNull TextView startDate,
      @NonNull TextView startTime, @NonNull TextView stopDate, @NonNull TextView stopTime,
      @NonNull Switch toggleIsPassword, @NonNull Switch toggleStartDate,
      @NonNull Switch toggleStopDate) {
    this.rootView = rootView;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.imageSelectStartDate = imageSelectStartDate;
    this.imageSelectStartTime = imageSelectStartTime;
    this.imageSelectStopDate = imageSelectStopDate;
    this.imageSelectStopTime = imageSelectStopTime;
    this.layoutPasswordFirst = layoutPasswordFirst;
    this.layoutPasswordSecond = layoutPasswordSecond;
    this.layoutStartDate = layoutStartDate;
    this.layoutStartTime = layoutStartTime;
    this.layoutStopDate = layoutStopDate;
    this.layoutStopTime = layoutStopTime;
    this.passwordFirst = passwordFirst;
    this.passwordSecond = passwordSecond;
    this.selectionModeBottom = selectionModeBottom;
    this.startDate = startDate;
    this.startTime = startTime;
    this.stopDate = stopDate;
    this.stopTime = stopTime;
    this.toggleIsPassword = toggleIsPassword;
    this.toggleStartDate = toggleStartDate;
    this.toggleStopDate = toggleStopDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShareOptionsDsm6Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShareOptionsDsm6Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's own root and not the
    // parent; a non-null parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.fragment_share_options_dsm6, parent, false);
    // Attachment is done by hand after inflation, so parent must be non-null whenever
    // attachToParent is true, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Goes through the same bind path as an externally inflated view, so both routes enforce the
    // same required-view checks.
    return bind(root);
  }

  @NonNull
  public static FragmentShareOptionsDsm6Binding bind(@NonNull View rootView) {
    // Always holds the id of the most recent lookup, so after a break it identifies exactly the
    // view that was missing.
    int id;
    // Any missing view breaks out of this labelled block to the error path below, and reaching its
    // end means every lookup succeeded. For example, if image_select_stop_date is absent, the
    // search stops there with id set to it, and the later ids are never checked.
    missingId: {
      id = R.id.fake_actionbar;
      // The generic lookup returns null when no descendant carries the id; the local variable's
      // type fixes the expected class, so a view of another class under this id fails with
      // ClassCastException instead of returning null.
      LinearLayout fakeActionbar = ViewBindings.findChildViewById(rootView, id);
      if (fakeActionbar == null) {
        break missingId;
      }

      id = R.id.fake_actionbar_title;
      TextView fakeActionbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (fakeActionbarTitle == null) {
        break missingId;
      }

      id = R.id.image_select_start_date;
      ImageView imageSelectStartDate = ViewBindings.findChildViewById(rootView, id);
      if (imageSelectStartDate == null) {
        break missingId;
      }

      id = R.id.image_select_start_time;
      ImageView imageSelectStartTime = ViewBindings.findChildViewById(rootView, id);
      if (imageSelectStartTime == null) {
        break missingId;
      }

      id = R.id.image_select_stop_date;
      ImageView imageSelectStopDate = ViewBindings.findChildViewById(rootView, id);
      if (imageSelectStopDate == null) {
        break missingId;
      }

      id = R.id.image_select_stop_time;
      ImageView imageSelectStopTime = ViewBindings.findChildViewById(rootView, id);
      if (imageSelectStopTime == null) {
        break missingId;
      }

      id = R.id.layout_password_first;
      RelativeLayout layoutPasswordFirst = ViewBindings.findChildViewById(rootView, id);
      if (layoutPasswordFirst == null) {
        break missingId;
      }

      id = R.id.layout_password_second;
      RelativeLayout layoutPasswordSecond = ViewBindings.findChildViewById(rootView, id);
      if (layoutPasswordSecond == null) {
        break missingId;
      }

      id = R.id.layout_start_date;
      RelativeLayout layoutStartDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutStartDate == null) {
        break missingId;
      }

      id = R.id.layout_start_time;
      RelativeLayout layoutStartTime = ViewBindings.findChildViewById(rootView, id);
      if (layoutStartTime == null) {
        break missingId;
      }

      id = R.id.layout_stop_date;
      RelativeLayout layoutStopDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutStopDate == null) {
        break missingId;
      }

      id = R.id.layout_stop_time;
      RelativeLayout layoutStopTime = ViewBindings.findChildViewById(rootView, id);
      if (layoutStopTime == null) {
        break missingId;
      }

      id = R.id.password_first;
      EditText passwordFirst = ViewBindings.findChildViewById(rootView, id);
      if (passwordFirst == null) {
        break missingId;
      }

      id = R.id.password_second;
      EditText passwordSecond = ViewBindings.findChildViewById(rootView, id);
      if (passwordSecond == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      // Fetched as a plain View because it goes straight to SelectModeBottomBinding.bind, which
      // builds the nested binding from it.
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      id = R.id.start_date;
      TextView startDate = ViewBindings.findChildViewById(rootView, id);
      if (startDate == null) {
        break missingId;
      }

      id = R.id.start_time;
      TextView startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
        break missingId;
      }

      id = R.id.stop_date;
      TextView stopDate = ViewBindings.findChildViewById(rootView, id);
      if (stopDate == null) {
        break missingId;
      }

      id = R.id.stop_time;
      TextView stopTime = ViewBindings.findChildViewById(rootView, id);
      if (stopTime == null) {
        break missingId;
      }

      id = R.id.toggle_is_password;
      Switch toggleIsPassword = ViewBindings.findChildViewById(rootView, id);
      if (toggleIsPassword == null) {
        break missingId;
      }

      id = R.id.toggle_start_date;
      Switch toggleStartDate = ViewBindings.findChildViewById(rootView, id);
      if (toggleStartDate == null) {
        break missingId;
      }

      id = R.id.toggle_stop_date;
      Switch toggleStopDate = ViewBindings.findChildViewById(rootView, id);
      if (toggleStopDate == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups succeed. The argument order must match the
      // constructor's parameters exactly, because many of them share a type and a swapped pair
      // would compile but bind the wrong view.
      return new FragmentShareOptionsDsm6Binding((LinearLayout) rootView, fakeActionbar,
          fakeActionbarTitle, imageSelectStartDate, imageSelectStartTime, imageSelectStopDate,
          imageSelectStopTime, layoutPasswordFirst, layoutPasswordSecond, layoutStartDate,
          layoutStartTime, layoutStopDate, layoutStopTime, passwordFirst, passwordSecond,
          binding_selectionModeBottom, startDate, startTime, stopDate, stopTime, toggleIsPassword,
          toggleStartDate, toggleStopDate);
    }
    // Converts the numeric id into its full resource name, in the form package:type/entry, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so no caller ever holds a binding with an unset field;
    // lookups follow the alphabetical order of the id names, so the message reports the first
    // absent view in that order.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
