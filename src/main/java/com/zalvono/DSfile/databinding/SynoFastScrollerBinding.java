/*
 * Wraps the syno_fast_scroller layout, whose root view is itself a SynoFastScroller carrying an
 * ID, so rootView and fastScroller refer to the same object. The inflate overloads create the view
 * and pass it through bind, which rejects null and casts.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.widget.SynoFastScroller;

/**
 * A view binding class for the layout file {@code res/layout/syno_fast_scroller.xml}.
 *
 * <p>For the views in the layout, this class offers fields to access the views that are marked
 * with an ID.</p>
 */
public final class SynoFastScrollerBinding implements ViewBinding {
  @NonNull
  private final SynoFastScroller rootView;

  /**
   * The same instance as rootView, since bind assigns both from one cast.
   */
  @NonNull
  public final SynoFastScroller fastScroller;

  private SynoFastScrollerBinding(@NonNull SynoFastScroller rootView,
      @NonNull SynoFastScroller fastScroller) {
    this.rootView = rootView;
    this.fastScroller = fastScroller;
  }

  @Override
  @NonNull
  public SynoFastScroller getRoot() {
    return rootView;
  }

  @NonNull
  public static SynoFastScrollerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SynoFastScrollerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; when attachToParent is true it is added to parent afterward, so parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.syno_fast_scroller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SynoFastScrollerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the ID-marked view, so no child lookup is done; a root that is not a
    // SynoFastScroller throws ClassCastException here.
    SynoFastScroller fastScroller = (SynoFastScroller) rootView;
    return new SynoFastScrollerBinding((SynoFastScroller) rootView, fastScroller);
  }
}
