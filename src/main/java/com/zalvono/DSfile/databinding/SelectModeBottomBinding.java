/*
 * Binds the select_mode_bottom bar: a LinearLayout root holding cancel and done text buttons. Both
 * inflate overloads inflate the layout detached and then call bind. bind finds the two buttons in
 * order, cancel first. If either is absent it throws a NullPointerException naming the missing id,
 * and otherwise it returns an instance with both fields set.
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

public final class SelectModeBottomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnDone;

  /**
   * Called only from bind, after both buttons were found, so neither field is null.
   */
  private SelectModeBottomBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnDone) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnDone = btnDone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectModeBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectModeBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here. Attachment happens once through the addView below
    // and throws if parent is null while attachToParent is true.
    View root = inflater.inflate(R.layout.select_mode_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectModeBottomBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each of the two searches, so after a break it names the button that was
    // missing. If both are absent, btn_cancel is reported because it is checked first.
    missingId: {
      id = R.id.btn_cancel;
      // The generic lookup is cast to TextView on assignment, so a same-id view of another type
      // throws ClassCastException instead of breaking.
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_done;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      // The root is cast as well, so a layout whose top-level view is not a LinearLayout fails
      // here.
      return new SelectModeBottomBinding((LinearLayout) rootView, btnCancel, btnDone);
    }
    // The id left by the break is turned into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
