/*
 * Binds the remote_task_list_item row layout: a LinearLayout root holding a progress bar, two text
 * views and an image. Both inflate overloads inflate the layout detached and hand the root to
 * bind. bind looks up the four children in declaration order. If one is absent it throws a
 * NullPointerException naming the first missing id, and otherwise builds an instance whose fields
 * are all non-null.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class RemoteTaskListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar ItemProgress;

  @NonNull
  public final TextView ItemTipMaster;

  @NonNull
  public final TextView ItemTitle;

  @NonNull
  public final ImageView ItemTitleImage;

  /**
   * Reachable only from bind, once all four lookups have returned views.
   */
  private RemoteTaskListItemBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar ItemProgress, @NonNull TextView ItemTipMaster,
      @NonNull TextView ItemTitle, @NonNull ImageView ItemTitleImage) {
    this.rootView = rootView;
    this.ItemProgress = ItemProgress;
    this.ItemTipMaster = ItemTipMaster;
    this.ItemTitle = ItemTitle;
    this.ItemTitleImage = ItemTitleImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoteTaskListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoteTaskListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets parent contribute layout params without adding the
    // view. The conditional addView performs the single attachment and requires parent to be
    // non-null.
    View root = inflater.inflate(R.layout.remote_task_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoteTaskListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before every search, so after a break it holds exactly the id whose lookup
    // returned null, for the message below.
    missingId: {
      id = R.id.ItemProgress;
      // The search starts below rootView. Assigning the generic result to ProgressBar casts it, so
      // a same-id view of another class throws ClassCastException.
      ProgressBar ItemProgress = ViewBindings.findChildViewById(rootView, id);
      if (ItemProgress == null) {
        break missingId;
      }

      id = R.id.ItemTipMaster;
      TextView ItemTipMaster = ViewBindings.findChildViewById(rootView, id);
      if (ItemTipMaster == null) {
        break missingId;
      }

      id = R.id.ItemTitle;
      TextView ItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (ItemTitle == null) {
        break missingId;
      }

      id = R.id.ItemTitleImage;
      ImageView ItemTitleImage = ViewBindings.findChildViewById(rootView, id);
      if (ItemTitleImage == null) {
        break missingId;
      }

      // Casting the root means a layout whose top-level view is not a LinearLayout fails here even
      // when every child was found.
      return new RemoteTaskListItemBinding((LinearLayout) rootView, ItemProgress, ItemTipMaster,
          ItemTitle, ItemTitleImage);
    }
    // Example: if ItemTitle is absent, id still equals R.id.ItemTitle, and getResourceName turns
    // it into the readable package:id/ItemTitle form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
