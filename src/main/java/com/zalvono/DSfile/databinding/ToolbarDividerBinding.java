/*
 * Wraps the toolbar_divider layout, whose root is a plain View with no ID-marked children, so the
 * binding stores only the root. Both inflate overloads end in bind, which rejects null and keeps
 * the view as it is.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvono.DSfile.R;

/**
 * A view binding class for the layout file {@code res/layout/toolbar_divider.xml}.
 */
public final class ToolbarDividerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private ToolbarDividerBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached; a true attachToParent adds it to parent afterward, so parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.toolbar_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarDividerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No narrowing cast is needed, so any view is accepted as the root.
    return new ToolbarDividerBinding((View) rootView);
  }
}
