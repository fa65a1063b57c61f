/*
 * Binds the inflated dialog_view_https layout to its LinearLayout root, the check box and the hint
 * text. inflate creates the view and bind finds check_no_show, then view_http_hint. bind throws if
 * either is missing.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

/**
 * Binding for dialog_view_https: the hint about opening a file over plain HTTP and the
 * "do not show again" check box.
 */
public final class DialogViewHttpsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkNoShow;

  @NonNull
  public final TextView viewHttpHint;

  private DialogViewHttpsBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkNoShow,
      @NonNull TextView viewHttpHint) {
    this.rootView = rootView;
    this.checkNoShow = checkNoShow;
    this.viewHttpHint = viewHttpHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogViewHttpsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent leaves the root's layout params unresolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogViewHttpsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; addView does it when asked, so a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_view_https, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogViewHttpsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so a break leaves it set to the first missing view, which
    // the throw below reports.
    missingId: {
      id = R.id.check_no_show;
      CheckBox checkNoShow = ViewBindings.findChildViewById(rootView, id);
      if (checkNoShow == null) {
        break missingId;
      }

      id = R.id.view_http_hint;
      TextView viewHttpHint = ViewBindings.findChildViewById(rootView, id);
      if (viewHttpHint == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogViewHttpsBinding((LinearLayout) rootView, checkNoShow, viewHttpHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the missing view by its resource name rather than its number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
