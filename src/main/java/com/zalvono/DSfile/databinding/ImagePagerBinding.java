/*
 * Binds the image_pager layout and exposes its FrameLayout root, the image title text and a
 * HackyViewPager. inflate builds the view tree and forwards it to bind. bind resolves the two
 * children by id and throws with the resource name of the first one that is missing.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.widget.HackyViewPager;

public final class ImagePagerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout imageLayoutFrame;

  @NonNull
  public final TextView imageTitle;

  @NonNull
  public final HackyViewPager viewPager;

  private ImagePagerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout imageLayoutFrame,
      @NonNull TextView imageTitle, @NonNull HackyViewPager viewPager) {
    this.rootView = rootView;
    this.imageLayoutFrame = imageLayoutFrame;
    this.imageTitle = imageTitle;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImagePagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImagePagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.image_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImagePagerBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      // The frame field is the root itself cast to FrameLayout, so imageLayoutFrame and getRoot
      // return the same object. A root of any other type throws ClassCastException before any
      // lookup.
      FrameLayout imageLayoutFrame = (FrameLayout) rootView;

      // The lookups run in this order, so when both children are absent the message names
      // image_title, not view_pager.
      id = R.id.image_title;
      TextView imageTitle = ViewBindings.findChildViewById(rootView, id);
      if (imageTitle == null) {
        break missingId;
      }

      id = R.id.view_pager;
      HackyViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new ImagePagerBinding((FrameLayout) rootView, imageLayoutFrame, imageTitle, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
