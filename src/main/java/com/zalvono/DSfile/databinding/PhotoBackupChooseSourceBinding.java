/*
 * Binds the photo backup source chooser layout: a LinearLayout root, a RecyclerView and a nested
 * selection-mode bottom section. bind looks up the RecyclerView by a framework id and the bottom
 * section by an app id, then wraps the latter in its own SelectModeBottomBinding, so that field
 * holds a child binding rather than a raw View.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class PhotoBackupChooseSourceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  private PhotoBackupChooseSourceBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView list, @NonNull SelectModeBottomBinding selectionModeBottom) {
    this.rootView = rootView;
    this.list = list;
    this.selectionModeBottom = selectionModeBottom;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoBackupChooseSourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoBackupChooseSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.photo_backup_choose_source, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoBackupChooseSourceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // This id comes from android.R, not the app's R, so the layout must give its RecyclerView
      // the framework list id.
      id = android.R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, android.R.id.list);
      if (list == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, R.id.selection_mode_bottom);
      if (selectionModeBottom == null) {
        break missingId;
      }
      // The raw view is passed to SelectModeBottomBinding.bind before the constructor runs, and
      // the returned binding is what the field stores.
      SelectModeBottomBinding binding__selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      return new PhotoBackupChooseSourceBinding((LinearLayout) rootView, list,
          binding__selectionModeBottom);
    }
    // id is whichever of the two lookups returned null; with the list present but the bottom view
    // absent, it holds R.id.selection_mode_bottom.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
