/*
 * Binds lib_image_layout: a FrameLayout root holding a TouchImageView and an image title text
 * view. bind first takes the root as the frame, then looks up the image view and the title in that
 * order. It throws with the resource name of the first one that is missing.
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
import com.zalvono.DSfile.widget.TouchImageView;

public final class LibImageLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout imageLayoutFrame;

  @NonNull
  public final TouchImageView imageLayoutImageview;

  @NonNull
  public final TextView imageTitle;

  private LibImageLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout imageLayoutFrame, @NonNull TouchImageView imageLayoutImageview,
      @NonNull TextView imageTitle) {
    this.rootView = rootView;
    this.imageLayoutFrame = imageLayoutFrame;
    this.imageLayoutImageview = imageLayoutImageview;
    this.imageTitle = imageTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LibImageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LibImageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lib_image_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LibImageLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      // The frame is the root itself, so imageLayoutFrame and getRoot are one object. A root that
      // is not a FrameLayout throws ClassCastException here, before any id lookup.
      FrameLayout imageLayoutFrame = (FrameLayout) rootView;

      // If the TouchImageView is missing, the title is never searched, and the message names
      // image_layout_imageview even when both views are absent.
      id = R.id.image_layout_imageview;
      TouchImageView imageLayoutImageview = ViewBindings.findChildViewById(rootView, id);
      if (imageLayoutImageview == null) {
        break missingId;
      }

      id = R.id.image_title;
      TextView imageTitle = ViewBindings.findChildViewById(rootView, id);
      if (imageTitle == null) {
        break missingId;
      }

      return new LibImageLayoutBinding((FrameLayout) rootView, imageLayoutFrame,
          imageLayoutImageview, imageTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
