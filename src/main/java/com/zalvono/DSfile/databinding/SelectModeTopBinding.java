/*
 * Binds the select_mode_top bar: a LinearLayout root holding a create-folder image, a path text
 * view and a split-line image. Both inflate overloads inflate the layout detached and pass it to
 * bind. bind looks up the three children in that order and reports the first one missing through a
 * NullPointerException. After that the callers read the fields directly.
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

public final class SelectModeTopBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView selectModeCreatefolder;

  @NonNull
  public final TextView selectModePath;

  @NonNull
  public final ImageView selectModeSplitLine;

  /**
   * Private: instances only come out of bind, after all three views were resolved.
   */
  private SelectModeTopBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView selectModeCreatefolder, @NonNull TextView selectModePath,
      @NonNull ImageView selectModeSplitLine) {
    this.rootView = rootView;
    this.selectModeCreatefolder = selectModeCreatefolder;
    this.selectModePath = selectModePath;
    this.selectModeSplitLine = selectModeSplitLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectModeTopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectModeTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false lets parent contribute layout params without attaching. The conditional
    // addView then attaches once, and needs parent to be non-null.
    View root = inflater.inflate(R.layout.select_mode_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectModeTopBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first stores its id, so the exception after a break names the earliest missing
    // view. Example: with select_mode_path and select_mode_split_line both absent, the message
    // names select_mode_path.
    missingId: {
      id = R.id.select_mode_createfolder;
      // Assigning to ImageView casts the generic result, so a same-id view of another class throws
      // ClassCastException.
      ImageView selectModeCreatefolder = ViewBindings.findChildViewById(rootView, id);
      if (selectModeCreatefolder == null) {
        break missingId;
      }

      id = R.id.select_mode_path;
      TextView selectModePath = ViewBindings.findChildViewById(rootView, id);
      if (selectModePath == null) {
        break missingId;
      }

      id = R.id.select_mode_split_line;
      ImageView selectModeSplitLine = ViewBindings.findChildViewById(rootView, id);
      if (selectModeSplitLine == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException, even when all
      // three children exist.
      return new SelectModeTopBinding((LinearLayout) rootView, selectModeCreatefolder,
          selectModePath, selectModeSplitLine);
    }
    // Only reached by a break. getResourceName gives the id's package:id/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
