/*
 * Wraps the share_link_list_item layout, whose root is a LinearLayout, and exposes its eight
 * ID-marked child views as final fields. Either inflate overload builds the view tree and hands
 * the root to bind. bind looks up each child by ID in a fixed order and fails with the resource
 * name of the first one it cannot find. The constructor only stores the references, so each
 * inflated row gets its own binding object.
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

import com.zalvono.DSfile.R;

/**
 * A view binding class for the layout file {@code res/layout/share_link_list_item.xml}.
 *
 * <p>For the views in the layout, this class offers fields to access the views that are marked
 * with an ID.</p>
 */
public final class ShareLinkListItemBinding implements ViewBinding {
  /**
   * The layout root returned by getRoot; bind casts the passed view to LinearLayout, so a root of
   * any other type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ItemImage;

  @NonNull
  public final ImageView ItemMenu;

  @NonNull
  public final ImageView ItemStateImage;

  @NonNull
  public final TextView ItemStatus;

  @NonNull
  public final TextView ItemTipMaster;

  @NonNull
  public final TextView ItemTitle;

  @NonNull
  public final ImageView ItemTitleImage;

  @NonNull
  public final TextView ItemValidDate;

  private ShareLinkListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView itemImage,
      @NonNull ImageView itemMenu, @NonNull ImageView itemStateImage,
      @NonNull TextView itemStatus, @NonNull TextView itemTipMaster, @NonNull TextView itemTitle,
      @NonNull ImageView itemTitleImage, @NonNull TextView itemValidDate) {
    this.rootView = rootView;
    this.ItemImage = itemImage;
    this.ItemMenu = itemMenu;
    this.ItemStateImage = itemStateImage;
    this.ItemStatus = itemStatus;
    this.ItemTipMaster = itemTipMaster;
    this.ItemTitle = itemTitle;
    this.ItemTitleImage = itemTitleImage;
    this.ItemValidDate = itemValidDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareLinkListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareLinkListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation passes false so the returned view is the layout root itself rather than the
    // parent; attaching is done by hand below, so parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.share_link_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareLinkListItemBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its ID and report it below.
    int id;
    // The labelled block gives every lookup one shared failure path, with id always holding the
    // view last looked up. For example, if ItemStatus is absent, the first three lookups succeed
    // and ItemStatus is the ID reported.
    missingId: {
      id = R.id.ItemImage;
      ImageView itemImage = ViewBindings.findChildViewById(rootView, id);
      if (itemImage == null) {
        break missingId;
      }

      id = R.id.ItemMenu;
      ImageView itemMenu = ViewBindings.findChildViewById(rootView, id);
      if (itemMenu == null) {
        break missingId;
      }

      id = R.id.ItemStateImage;
      ImageView itemStateImage = ViewBindings.findChildViewById(rootView, id);
      if (itemStateImage == null) {
        break missingId;
      }

      id = R.id.ItemStatus;
      TextView itemStatus = ViewBindings.findChildViewById(rootView, id);
      if (itemStatus == null) {
        break missingId;
      }

      id = R.id.ItemTipMaster;
      TextView itemTipMaster = ViewBindings.findChildViewById(rootView, id);
      if (itemTipMaster == null) {
        break missingId;
      }

      id = R.id.ItemTitle;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.ItemTitleImage;
      ImageView itemTitleImage = ViewBindings.findChildViewById(rootView, id);
      if (itemTitleImage == null) {
        break missingId;
      }

      id = R.id.ItemValidDate;
      TextView itemValidDate = ViewBindings.findChildViewById(rootView, id);
      if (itemValidDate == null) {
        break missingId;
      }

      return new ShareLinkListItemBinding((LinearLayout) rootView, itemImage, itemMenu,
          itemStateImage, itemStatus, itemTipMaster, itemTitle, itemTitleImage, itemValidDate);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
