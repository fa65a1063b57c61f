/*
 * Binds the pager layout, a LinearLayout root that holds a TitlePageIndicator and a
 * SwipeControlViewPager. Both inflate overloads pass the new root to bind. bind requires both
 * children by ID and exposes the root twice, through getRoot and through pagerLayout. A missing
 * child ends bind with a NullPointerException that names the ID.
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
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.viewpagerindicator.TitlePageIndicator;

public final class FragmentPagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TitlePageIndicator indicator;

  @NonNull
  public final SwipeControlViewPager pager;

  /**
   * This is the same object as rootView, because the layout's root element carries this view.
   */
  @NonNull
  public final LinearLayout pagerLayout;

  private FragmentPagerBinding(@NonNull LinearLayout rootView,
      @NonNull TitlePageIndicator indicator, @NonNull SwipeControlViewPager pager,
      @NonNull LinearLayout pagerLayout) {
    this.rootView = rootView;
    this.indicator = indicator;
    this.pager = pager;
    this.pagerLayout = pagerLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout root itself is returned; a given parent only supplies
    // layout params.
    View root = inflater.inflate(R.layout.fragment_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPagerBinding bind(@NonNull View rootView) {
    // Holds the last ID tried, so the error code after the block can name the view that was
    // missing.
    int id;
    missingId: {
      id = R.id.indicator;
      TitlePageIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.pager;
      SwipeControlViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // No lookup is made here: the root itself serves as pagerLayout, so a root of another type
      // throws ClassCastException rather than NullPointerException.
      LinearLayout pagerLayout = (LinearLayout) rootView;

      return new FragmentPagerBinding((LinearLayout) rootView, indicator, pager, pagerLayout);
    }
    // Converts the failing ID to its resource name, such as package:id/pager, for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
