/*
 * Binds a history row to its title text, path text and spinner: inflate builds history_item,
 * optionally attaches it, and passes it to bind. bind looks up the three children by id and
 * throws, naming the first absent one, instead of returning a partial binding.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.widget.MySpinner;

public final class HistoryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView path;

  /**
   * Typed as the app's MySpinner, so the lookup fails with ClassCastException if the layout holds
   * a different class under this id.
   */
  @NonNull
  public final MySpinner spinner;

  @NonNull
  public final TextView title;

  private HistoryItemBinding(@NonNull LinearLayout rootView, @NonNull TextView path,
      @NonNull MySpinner spinner, @NonNull TextView title) {
    this.rootView = rootView;
    this.path = path;
    this.spinner = spinner;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the row root itself is returned; a non-null parent, such as a list
    // container, still supplies its layout params.
    View root = inflater.inflate(R.layout.history_item, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.path;
      TextView path = ViewBindings.findChildViewById(rootView, id);
      if (path == null) {
        break missingId;
      }

      id = R.id.spinner;
      MySpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; rootView must be a LinearLayout, or this cast
      // throws ClassCastException.
      return new HistoryItemBinding((LinearLayout) rootView, path, spinner, title);
    }
    // id still holds the failed lookup here, and its resource name goes into the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
