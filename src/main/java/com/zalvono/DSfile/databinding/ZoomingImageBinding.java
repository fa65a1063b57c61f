package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.zalvono.DSfile.R;

/**
 * A view binding class for the layout file {@code res/layout/zooming_image.xml}.
 *
 * <p>For the views in the layout, this class offers fields to access the views that are marked
 * with an ID.</p>
 */
public final class ZoomingImageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Never null once constructed: bind() throws rather than build a binding without it.
   */
  @NonNull
  public final PhotoView ivtPhoto;

  private ZoomingImageBinding(@NonNull RelativeLayout rootView, @NonNull PhotoView ivtPhoto) {
    this.rootView = rootView;
    this.ivtPhoto = ivtPhoto;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZoomingImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZoomingImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.zooming_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZoomingImageBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its ID and report it below.
    int id;
    missingId: {
      // The only required view. Its absence is reported below by resource name; a view with this
      // ID that is not a PhotoView fails with ClassCastException instead.
      id = R.id.ivt_photo;
      PhotoView ivtPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivtPhoto == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, otherwise this cast throws even after the lookup
      // succeeded.
      return new ZoomingImageBinding((RelativeLayout) rootView, ivtPhoto);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
