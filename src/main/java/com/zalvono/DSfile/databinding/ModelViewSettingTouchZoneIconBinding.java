/*
 * Wraps the touch zone icon layout, whose root is a single ImageView, so the binding carries no
 * child fields and getRoot returns that ImageView directly.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvono.DSfile.R;

public final class ModelViewSettingTouchZoneIconBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  private ModelViewSettingTouchZoneIconBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ModelViewSettingTouchZoneIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModelViewSettingTouchZoneIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; the view is added to it below only
    // when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.model_view_setting_touch_zone_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModelViewSettingTouchZoneIconBinding bind(@NonNull View rootView) {
    // Null fails with the message rootView; any root that is not an ImageView fails on the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ModelViewSettingTouchZoneIconBinding((ImageView) rootView);
  }
}
