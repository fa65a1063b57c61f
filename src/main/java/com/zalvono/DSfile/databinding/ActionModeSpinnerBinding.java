/*
 * Binds the action_mode_spinner layout: inflate loads it and hands the root to bind, which looks
 * up the required ReSelectableSpinner child and throws with its resource name if it is absent.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.widget.ReSelectableSpinner;

public final class ActionModeSpinnerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ReSelectableSpinner spinner;

  private ActionModeSpinnerBinding(@NonNull LinearLayout rootView,
      @NonNull ReSelectableSpinner spinner) {
    this.rootView = rootView;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionModeSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionModeSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only supplies layout params; the addView below needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.action_mode_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionModeSpinnerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.spinner;
      ReSelectableSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root of another type throws ClassCastException.
      return new ActionModeSpinnerBinding((LinearLayout) rootView, spinner);
    }
    // id still holds the spinner id here, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
