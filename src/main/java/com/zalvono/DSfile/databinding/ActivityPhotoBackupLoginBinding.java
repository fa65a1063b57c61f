/*
 * Binds the activity_photo_backup_login layout. inflate loads it and passes the root to bind. bind
 * finds an HTTPS check box, the account, address and password fields, a history image and the
 * included bottom bar by id. It returns them as final fields or throws naming the first missing
 * id.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class ActivityPhotoBackupLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbHttps;

  @NonNull
  public final EditText etAccount;

  @NonNull
  public final EditText etIpAddress;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final ImageView ibtnHistory;

  /**
   * The included bar, bound through SelectModeBottomBinding as in the photo backup init screen.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  private ActivityPhotoBackupLoginBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbHttps,
      @NonNull EditText etAccount, @NonNull EditText etIpAddress, @NonNull EditText etPassword,
      @NonNull ImageView ibtnHistory, @NonNull SelectModeBottomBinding selectionModeBottom) {
    this.rootView = rootView;
    this.cbHttps = cbHttps;
    this.etAccount = etAccount;
    this.etIpAddress = etIpAddress;
    this.etPassword = etPassword;
    this.ibtnHistory = ibtnHistory;
    this.selectionModeBottom = selectionModeBottom;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoBackupLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoBackupLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only supplies layout params; addView then needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_photo_backup_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoBackupLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in field order: cb_https, et_account, et_ip_address, et_password,
      // ibtn_history, then selection_mode_bottom; the first that returns null decides the id in
      // the error.
      id = R.id.cb_https;
      CheckBox cbHttps = ViewBindings.findChildViewById(rootView, id);
      if (cbHttps == null) {
        break missingId;
      }

      id = R.id.et_account;
      EditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.et_ip_address;
      EditText etIpAddress = ViewBindings.findChildViewById(rootView, id);
      if (etIpAddress == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.ibtn_history;
      ImageView ibtnHistory = ViewBindings.findChildViewById(rootView, id);
      if (ibtnHistory == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      // The included bar is fetched as a plain View and wrapped only after it is found, so a
      // missing bar reports selection_mode_bottom rather than a view inside it.
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      // Reached only when all six lookups succeed; the root must be a LinearLayout for the cast.
      return new ActivityPhotoBackupLoginBinding((LinearLayout) rootView, cbHttps, etAccount,
          etIpAddress, etPassword, ibtnHistory, binding_selectionModeBottom);
    }
    // For example, with et_password missing, the lookups stop there, ibtn_history is never
    // searched, and the message names et_password.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
