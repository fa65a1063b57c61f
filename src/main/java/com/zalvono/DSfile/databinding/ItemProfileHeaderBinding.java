/*
 * Binds the item_profile_header layout, whose root is itself a TextView, and exposes that same
 * view as profileHeader. No child search is done, so bind can fail only on a null or wrongly typed
 * view.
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

public final class ItemProfileHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView profileHeader;

  private ItemProfileHeaderBinding(@NonNull TextView rootView,
      @NonNull TextView profileHeader) {
    this.rootView = rootView;
    this.profileHeader = profileHeader;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_profile_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileHeaderBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so without this guard the binding would be built with null
    // fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // profileHeader and rootView refer to one TextView; setting text through either one changes
    // the header.
    TextView profileHeader = (TextView) rootView;

    return new ItemProfileHeaderBinding((TextView) rootView, profileHeader);
  }
}
