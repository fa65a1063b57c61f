/*
 * Binds the resource_list_item row, the richest layout here: a LinearLayout root with an icon
 * area, images, a menu button, a spacer view, three text views and a tip container. bind performs
 * eleven lookups in a fixed order and exposes the root a second time as resourceItem. If any
 * lookup comes back empty, the resulting NullPointerException names the first missing id. Both
 * inflate overloads inflate the layout detached and end in bind, so every path to an instance
 * passes through the same checks.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalvono.DSfile.R;

public final class ResourceListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout ItemIconArea;

  @NonNull
  public final ImageView ItemImage;

  @NonNull
  public final ImageView ItemMenu;

  /**
   * Typed as plain View, so any widget with this id satisfies the lookup and no ClassCastException
   * can come from it.
   */
  @NonNull
  public final View ItemPadding;

  @NonNull
  public final ImageView ItemStateImage;

  @NonNull
  public final TextView ItemTipMaster;

  @NonNull
  public final TextView ItemTipSlave;

  @NonNull
  public final TextView ItemTitle;

  /**
   * Fresco drawee view. A view with this id that is not a SimpleDraweeView makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final SimpleDraweeView ItemTitleImage;

  /**
   * Container found by id, separate from the root. Its children ItemTipMaster and ItemTipSlave are
   * also bound directly.
   */
  @NonNull
  public final LinearLayout layoutTip;

  /**
   * The root under another name: it is assigned from rootView in bind, not looked up.
   */
  @NonNull
  public final LinearLayout resourceItem;

  @NonNull
  public final TextView textWormLabel;

  /**
   * Private, so instances exist only after bind has found all eleven children.
   */
  private ResourceListItemBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout ItemIconArea, @NonNull ImageView ItemImage,
      @NonNull ImageView ItemMenu, @NonNull View ItemPadding, @NonNull ImageView ItemStateImage,
      @NonNull TextView ItemTipMaster, @NonNull TextView ItemTipSlave, @NonNull TextView ItemTitle,
      @NonNull SimpleDraweeView ItemTitleImage, @NonNull LinearLayout layoutTip,
      @NonNull LinearLayout resourceItem, @NonNull TextView textWormLabel) {
    this.rootView = rootView;
    this.ItemIconArea = ItemIconArea;
    this.ItemImage = ItemImage;
    this.ItemMenu = ItemMenu;
    this.ItemPadding = ItemPadding;
    this.ItemStateImage = ItemStateImage;
    this.ItemTipMaster = ItemTipMaster;
    this.ItemTipSlave = ItemTipSlave;
    this.ItemTitle = ItemTitle;
    this.ItemTitleImage = ItemTitleImage;
    this.layoutTip = layoutTip;
    this.resourceItem = resourceItem;
    this.textWormLabel = textWormLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResourceListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResourceListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, then adds once if asked. attachToParent true requires a non-null
    // parent, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.resource_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResourceListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run from ItemIconArea to text_worm_label. Since id is set before each search, a
    // break leaves it at the first id that failed. Example: with both ItemMenu and ItemTitle
    // missing, the message names ItemMenu.
    missingId: {
      id = R.id.ItemIconArea;
      // Assigning the generic result to FrameLayout inserts a cast, so a same-id view of another
      // class throws ClassCastException rather than reporting a missing view.
      FrameLayout ItemIconArea = ViewBindings.findChildViewById(rootView, id);
      if (ItemIconArea == null) {
        break missingId;
      }

      id = R.id.ItemImage;
      ImageView ItemImage = ViewBindings.findChildViewById(rootView, id);
      if (ItemImage == null) {
        break missingId;
      }

      id = R.id.ItemMenu;
      ImageView ItemMenu = ViewBindings.findChildViewById(rootView, id);
      if (ItemMenu == null) {
        break missingId;
      }

      id = R.id.ItemPadding;
      // Only a null result can break here, because View accepts any widget class.
      View ItemPadding = ViewBindings.findChildViewById(rootView, id);
      if (ItemPadding == null) {
        break missingId;
      }

      id = R.id.ItemStateImage;
      ImageView ItemStateImage = ViewBindings.findChildViewById(rootView, id);
      if (ItemStateImage == null) {
        break missingId;
      }

      id = R.id.ItemTipMaster;
      TextView ItemTipMaster = ViewBindings.findChildViewById(rootView, id);
      if (ItemTipMaster == null) {
        break missingId;
      }

      id = R.id.ItemTipSlave;
      TextView ItemTipSlave = ViewBindings.findChildViewById(rootView, id);
      if (ItemTipSlave == null) {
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

      id = R.id.layout_tip;
      LinearLayout layoutTip = ViewBindings.findChildViewById(rootView, id);
      if (layoutTip == null) {
        break missingId;
      }

      // Sits between two lookups but changes no id, so a missing text_worm_label still reports its
      // own id, set on the next line before its search.
      LinearLayout resourceItem = (LinearLayout) rootView;

      id = R.id.text_worm_label;
      TextView textWormLabel = ViewBindings.findChildViewById(rootView, id);
      if (textWormLabel == null) {
        break missingId;
      }

      // The root is cast again, so a layout whose top-level view is not a LinearLayout fails here
      // after every child lookup has succeeded.
      return new ResourceListItemBinding((LinearLayout) rootView, ItemIconArea, ItemImage, ItemMenu,
          ItemPadding, ItemStateImage, ItemTipMaster, ItemTipSlave, ItemTitle, ItemTitleImage,
          layoutTip, resourceItem, textWormLabel);
    }
    // Example: if layout_tip is absent, id holds R.id.layout_tip, and its full resource name ends
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
