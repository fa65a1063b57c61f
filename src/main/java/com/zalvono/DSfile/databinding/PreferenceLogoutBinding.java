/*
 * Wraps the preference_logout layout, whose root is the one TextView serving as the logout
 * control. bind does no searching, it only casts the root.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvono.DSfile.R;

public final class PreferenceLogoutBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView btnLogout;

  private PreferenceLogoutBinding(@NonNull TextView rootView, @NonNull TextView btnLogout) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceLogoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceLogoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view. The explicit addView below does that when
    // attachToParent is set, which needs a non-null parent.
    View root = inflater.inflate(R.layout.preference_logout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceLogoutBinding bind(@NonNull View rootView) {
    // Explicit null guard, so a null root fails with a message naming rootView rather than inside
    // the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same view fills both rootView and btnLogout. If the layout's root is not a TextView, the
    // cast throws ClassCastException.
    TextView btnLogout = (TextView) rootView;

    return new PreferenceLogoutBinding((TextView) rootView, btnLogout);
  }
}
