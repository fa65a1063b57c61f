/*
 * Holds the two views of the login password dialog layout, an EditText and a TextView under a
 * LinearLayout root. The inflate overloads produce the tree and bind resolves both children by id
 * before calling the private constructor, so a binding is only handed out when both exist.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class PbLoginPasswordDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etAlbumPassword;

  @NonNull
  public final TextView passwordDescription;

  private PbLoginPasswordDialogBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etAlbumPassword, @NonNull TextView passwordDescription) {
    this.rootView = rootView;
    this.etAlbumPassword = etAlbumPassword;
    this.passwordDescription = passwordDescription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PbLoginPasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PbLoginPasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false so the returned view is the dialog's LinearLayout, which bind casts; the
    // parent, if any, only shapes layout params until it is added below.
    View root = inflater.inflate(R.layout.pb_login_password_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PbLoginPasswordDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups go in a fixed order, et_album_password then password_description; id tracks the
      // one being tried, so if the EditText is absent the message names et_album_password and the
      // TextView is never looked up.
      id = R.id.et_album_password;
      EditText etAlbumPassword = ViewBindings.findChildViewById(rootView, R.id.et_album_password);
      if (etAlbumPassword == null) {
        break missingId;
      }

      id = R.id.password_description;
      TextView passwordDescription = ViewBindings.findChildViewById(rootView, R.id.password_description);
      if (passwordDescription == null) {
        break missingId;
      }

      return new PbLoginPasswordDialogBinding((LinearLayout) rootView, etAlbumPassword,
          passwordDescription);
    }
    // Reached only through a break, so id holds the first absent view's resource id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
