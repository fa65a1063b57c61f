/*
 * Binds the page_drive_promotion_1 layout: a ConstraintLayout root holding a description TextView,
 * an ImageView and a title TextView. Either inflate path builds the tree and hands its root to
 * bind, which resolves all three children before constructing the binding, so callers can fill the
 * page through the public fields without null checks.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class PageDrivePromotion1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView promotionDesc;

  @NonNull
  public final ImageView promotionImage;

  @NonNull
  public final TextView promotionTitle;

  private PageDrivePromotion1Binding(@NonNull ConstraintLayout rootView,
      @NonNull TextView promotionDesc, @NonNull ImageView promotionImage,
      @NonNull TextView promotionTitle) {
    this.rootView = rootView;
    this.promotionDesc = promotionDesc;
    this.promotionImage = promotionImage;
    this.promotionTitle = promotionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageDrivePromotion1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageDrivePromotion1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes the inflater return the ConstraintLayout root; with attach
    // true it would return the parent and bind would receive the parent instead.
    View root = inflater.inflate(R.layout.page_drive_promotion_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageDrivePromotion1Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup first stores its id, then breaks out on null; if only promotion_image is
      // absent, promotion_desc is found, id becomes R.id.promotion_image, and promotion_title is
      // never searched.
      id = R.id.promotion_desc;
      TextView promotionDesc = ViewBindings.findChildViewById(rootView, R.id.promotion_desc);
      if (promotionDesc == null) {
        break missingId;
      }

      id = R.id.promotion_image;
      ImageView promotionImage = ViewBindings.findChildViewById(rootView, R.id.promotion_image);
      if (promotionImage == null) {
        break missingId;
      }

      id = R.id.promotion_title;
      TextView promotionTitle = ViewBindings.findChildViewById(rootView, R.id.promotion_title);
      if (promotionTitle == null) {
        break missingId;
      }

      return new PageDrivePromotion1Binding((ConstraintLayout) rootView, promotionDesc,
          promotionImage, promotionTitle);
    }
    // Control gets here only through a break, so id always names the first absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
