/*
 * Binds an item_profile row and exposes four children: name and value text views, a nested
 * profileLayout LinearLayout and a shortcut ImageView. bind checks the four ids in a fixed order
 * and builds the object only when all are present, so a finished binding never holds a null field.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class ItemProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout profileLayout;

  @NonNull
  public final ImageView shortcut;

  @NonNull
  public final TextView value;

  private ItemProfileBinding(@NonNull LinearLayout rootView, @NonNull TextView name,
      @NonNull LinearLayout profileLayout, @NonNull ImageView shortcut, @NonNull TextView value) {
    this.rootView = rootView;
    this.name = name;
    this.profileLayout = profileLayout;
    this.shortcut = shortcut;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    // The order is name, profile_layout, shortcut, value. For example, with shortcut and value
    // both absent, the break happens at shortcut and the message names only that id.
    missingId: {
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // profileLayout is a descendant found by id, so unlike the bindings that alias their root,
      // it is a different view from getRoot.
      id = R.id.profile_layout;
      LinearLayout profileLayout = ViewBindings.findChildViewById(rootView, id);
      if (profileLayout == null) {
        break missingId;
      }

      id = R.id.shortcut;
      ImageView shortcut = ViewBindings.findChildViewById(rootView, id);
      if (shortcut == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after all four
      // lookups have succeeded.
      return new ItemProfileBinding((LinearLayout) rootView, name, profileLayout, shortcut, value);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
