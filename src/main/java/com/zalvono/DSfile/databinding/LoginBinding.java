/*
 * Wraps the login layout, whose root is itself a LoginView, so the binding exposes no child views
 * and bind only checks and casts the root.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvono.DSfile.R;
import com.zalvono.sylib.uiguideline.widget.LoginView;

public final class LoginBinding implements ViewBinding {
  @NonNull
  private final LoginView rootView;

  private LoginBinding(@NonNull LoginView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LoginView getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The flag stays false so the returned view is the LoginView itself, not the parent.
    View root = inflater.inflate(R.layout.login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    // A null root fails here with the message rootView; a root of another type fails on the cast
    // below with a ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LoginBinding((LoginView) rootView);
  }
}
