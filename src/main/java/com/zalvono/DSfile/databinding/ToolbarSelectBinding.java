package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.zalvono.DSfile.R;

/**
 * A view binding class for the layout file {@code res/layout/toolbar_select.xml}.
 *
 * <p>For the views in the layout, this class offers fields to access the views that are marked
 * with an ID.</p>
 */
public final class ToolbarSelectBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  /**
   * Same instance as rootView; bind() stores the root in both fields.
   */
  @NonNull
  public final Toolbar toolbar;

  private ToolbarSelectBinding(@NonNull Toolbar rootView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toolbar_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarSelectBinding bind(@NonNull View rootView) {
    // Checked before the cast, since casting null succeeds and would leave both fields null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be an androidx.appcompat Toolbar; a platform android.widget.Toolbar is a
    // different class and fails this cast.
    Toolbar toolbar = (Toolbar) rootView;
    return new ToolbarSelectBinding((Toolbar) rootView, toolbar);
  }
}
