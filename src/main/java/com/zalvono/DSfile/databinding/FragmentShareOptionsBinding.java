/*
 * Binds the fragment_share_options layout into typed, non-null view references. inflate loads the
 * layout and hands its root to bind, which looks up 15 children by ID in a fixed order. The first
 * absent child ends the search with a NullPointerException carrying its resource name.
 * selection_mode_bottom is kept as a nested SelectModeBottomBinding, and the rest are held as
 * widgets: two password EditTexts, two Switch toggles, start and stop TextViews with image views,
 * and four RelativeLayout rows.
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

public final class FragmentShareOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  @NonNull
  public final ImageView imageSelectStart;

  @NonNull
  public final ImageView imageSelectStop;

  /**
   * Each password field and each date has its own RelativeLayout row, held separately from the
   * widget inside it.
   */
  @NonNull
  public final RelativeLayout layoutPasswordFirst;

  @NonNull
  public final RelativeLayout layoutPasswordSecond;

  @NonNull
  public final RelativeLayout layoutStartDate;

  @NonNull
  public final RelativeLayout layoutStopDate;

  /**
   * Both password entries are plain EditText fields; this binding only exposes them and does not
   * compare their contents.
   */
  @NonNull
  public final EditText passwordFirst;

  @NonNull
  public final EditText passwordSecond;

  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final TextView startTime;

  @NonNull
  public final TextView stopTime;

  /**
   * Both toggles are android.widget.Switch views, looked up by toggle_is_password and
   * toggle_is_period.
   */
  @NonNull
  public final Switch toggleIsPassword;

  @NonNull
  public final Switch toggleIsPeriod;

  /**
   * Private, so instances come only from bind after every argument has been checked for null.
   */
  private FragmentShareOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fakeActionbar, @NonNull TextView fakeActionbarTitle,
      @NonNull ImageView imageSelectStart, @NonNull ImageView imageSelectStop,
      @NonNull RelativeLayout layoutPasswordFirst, @NonNull RelativeLayout layoutPasswordSecond,
      @NonNull RelativeLayout layoutStartDate, @NonNull RelativeLayout layoutStopDate,
      @NonNull EditText passwordFirst, @NonNull EditText passwordSecond,
      @NonNull SelectModeBottomBinding selectionModeBottom, @NonNull TextView startTime,
      @NonNull TextView stopTime, @NonNull Switch toggleIsPassword, @NonNull Switch toggleIsPeriod) {
    this.rootView = rootView;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.imageSelectStart = imageSelectStart;
    this.imageSelectStop = imageSelectStop;
    this.layoutPasswordFirst = layoutPasswordFirst;
    this.layoutPasswordSecond = layoutPasswordSecond;
    this.layoutStartDate = layoutStartDate;
    this.layoutStopDate = layoutStopDate;
    this.passwordFirst = passwordFirst;
    this.passwordSecond = passwordSecond;
    this.selectionModeBottom = selectionModeBottom;
    this.startTime = startTime;
    this.stopTime = stopTime;
    this.toggleIsPassword = toggleIsPassword;
    this.toggleIsPeriod = toggleIsPeriod;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShareOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShareOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root rather than parent, which is the
    // view bind needs to search.
    View root = inflater.inflate(R.layout.fragment_share_options, parent, false);
    if (attachToParent) {
      // Done by hand after inflating, so a true attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShareOptionsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out of the block to the shared error below.
    int id;
    missingId: {
      // id is set before each lookup so the shared error below reports exactly the first ID that
      // was not found. For example, a missing password_second stops the search before start_time
      // is tried.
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

      id = R.id.image_select_start;
      ImageView imageSelectStart = ViewBindings.findChildViewById(rootView, id);
      if (imageSelectStart == null) {
        break missingId;
      }

      id = R.id.image_select_stop;
      ImageView imageSelectStop = ViewBindings.findChildViewById(rootView, id);
      if (imageSelectStop == null) {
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

      id = R.id.layout_stop_date;
      RelativeLayout layoutStopDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutStopDate == null) {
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
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      // Built before start_time and the later views are checked, so it runs even when one of those
      // lookups then fails.
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      id = R.id.start_time;
      TextView startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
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

      id = R.id.toggle_is_period;
      Switch toggleIsPeriod = ViewBindings.findChildViewById(rootView, id);
      if (toggleIsPeriod == null) {
        break missingId;
      }

      // Reached only when all 15 lookups found a view; the cast throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new FragmentShareOptionsBinding((LinearLayout) rootView, fakeActionbar,
          fakeActionbarTitle, imageSelectStart, imageSelectStop, layoutPasswordFirst,
          layoutPasswordSecond, layoutStartDate, layoutStopDate, passwordFirst, passwordSecond,
          binding_selectionModeBottom, startTime, stopTime, toggleIsPassword, toggleIsPeriod);
    }
    // Converts the failing numeric ID into its package:id/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
