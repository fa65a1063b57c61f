/*
 * Binds the resource_grid_item cell: a LinearLayout root with two images, a title and a Fresco
 * SimpleDraweeView for the title picture. bind looks up four children in order and stops at the
 * first missing one. It then reuses the root as resourceItem, so the root is available under two
 * names. The inflate overloads only create the view and route it through bind.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalvono.DSfile.R;

public final class ResourceGridItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ItemImage;

  @NonNull
  public final ImageView ItemStateImage;

  @NonNull
  public final TextView ItemTitle;

  /**
   * Fresco drawee view. The layout must give this id to a SimpleDraweeView, or the cast on
   * assignment in bind throws.
   */
  @NonNull
  public final SimpleDraweeView ItemTitleImage;

  /**
   * The root itself, not a child: it is set from rootView in bind and is always the same object
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout resourceItem;

  private ResourceGridItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView ItemImage,
      @NonNull ImageView ItemStateImage, @NonNull TextView ItemTitle,
      @NonNull SimpleDraweeView ItemTitleImage, @NonNull LinearLayout resourceItem) {
    this.rootView = rootView;
    this.ItemImage = ItemImage;
    this.ItemStateImage = ItemStateImage;
    this.ItemTitle = ItemTitle;
    this.ItemTitleImage = ItemTitleImage;
    this.resourceItem = resourceItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResourceGridItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResourceGridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches only on request, so the view is never added twice. A null
    // parent with attachToParent true makes addView throw.
    View root = inflater.inflate(R.layout.resource_grid_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResourceGridItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because each id is stored before its lookup, the exception after a break always names the
    // first of the four views that was not found.
    missingId: {
      id = R.id.ItemImage;
      ImageView ItemImage = ViewBindings.findChildViewById(rootView, id);
      if (ItemImage == null) {
        break missingId;
      }

      id = R.id.ItemStateImage;
      ImageView ItemStateImage = ViewBindings.findChildViewById(rootView, id);
      if (ItemStateImage == null) {
        break missingId;
      }

      id = R.id.ItemTitle;
      TextView ItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (ItemTitle == null) {
        break missingId;
      }

      id = R.id.ItemTitleImage;
      SimpleDraweeView ItemTitleImage = ViewBindings.findChildViewById(rootView, id);
      if (ItemTitleImage == null) {
        break missingId;
      }

      // No lookup here, so this step can never reach the missing-view exception. A root that is
      // not a LinearLayout throws ClassCastException instead.
      LinearLayout resourceItem = (LinearLayout) rootView;

      return new ResourceGridItemBinding((LinearLayout) rootView, ItemImage, ItemStateImage,
          ItemTitle, ItemTitleImage, resourceItem);
    }
    // Built from whichever id caused the break, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
