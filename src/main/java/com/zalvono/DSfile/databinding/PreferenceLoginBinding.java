/*
 * Wraps the preference_login layout, whose root is itself the single TextView used as the login
 * control. inflate creates that view, and bind wraps it with no child lookup.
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

public final class PreferenceLoginBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView btnLogin;

  private PreferenceLoginBinding(@NonNull TextView rootView, @NonNull TextView btnLogin) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, then adds to parent only when asked. attachToParent true with a null
    // parent throws from addView.
    View root = inflater.inflate(R.layout.preference_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceLoginBinding bind(@NonNull View rootView) {
    // Gives a NullPointerException that names rootView before the cast below can fail, even though
    // the parameter is marked @NonNull.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // btnLogin and the root are one object, so both fields point at the same view. A root that is
    // not a TextView throws ClassCastException here.
    TextView btnLogin = (TextView) rootView;

    return new PreferenceLoginBinding((TextView) rootView, btnLogin);
  }
}
