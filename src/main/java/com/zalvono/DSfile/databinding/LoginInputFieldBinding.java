/*
 * Gives typed access to the views of the login input field layout: two check boxes, three text
 * fields, an ImageView and two LinearLayouts under a LinearLayout root. The inflate overloads
 * build the tree and pass its root to bind, which looks up every child by id and only then calls
 * the private constructor, so each public field is set once and is never null. The fields are
 * final, so one binding describes one inflated tree for its whole life.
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

public final class LoginInputFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbAutoLogin;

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

  @NonNull
  public final LinearLayout layoutAutoLogin;

  @NonNull
  public final LinearLayout layoutHttps;

  private LoginInputFieldBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbAutoLogin,
      @NonNull CheckBox cbHttps, @NonNull EditText etAccount, @NonNull EditText etIpAddress,
      @NonNull EditText etPassword, @NonNull ImageView ibtnHistory,
      @NonNull LinearLayout layoutAutoLogin, @NonNull LinearLayout layoutHttps) {
    this.rootView = rootView;
    this.cbAutoLogin = cbAutoLogin;
    this.cbHttps = cbHttps;
    this.etAccount = etAccount;
    this.etIpAddress = etIpAddress;
    this.etPassword = etPassword;
    this.ibtnHistory = ibtnHistory;
    this.layoutAutoLogin = layoutAutoLogin;
    this.layoutHttps = layoutHttps;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginInputFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginInputFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the field's own LinearLayout, which is what bind
    // casts; asking to attach with a null parent throws a NullPointerException on the next lines.
    View root = inflater.inflate(R.layout.login_input_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginInputFieldBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup so that, when a break fires, it names the view just not
      // found. Lookups run in field order and stop at the first failure: with et_ip_address
      // absent, both check boxes and et_account are found, id holds R.id.et_ip_address, and the
      // later views are never searched.
      id = R.id.cb_auto_login;
      CheckBox cbAutoLogin = ViewBindings.findChildViewById(rootView, R.id.cb_auto_login);
      if (cbAutoLogin == null) {
        break missingId;
      }

      id = R.id.cb_https;
      CheckBox cbHttps = ViewBindings.findChildViewById(rootView, R.id.cb_https);
      if (cbHttps == null) {
        break missingId;
      }

      id = R.id.et_account;
      EditText etAccount = ViewBindings.findChildViewById(rootView, R.id.et_account);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.et_ip_address;
      EditText etIpAddress = ViewBindings.findChildViewById(rootView, R.id.et_ip_address);
      if (etIpAddress == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, R.id.et_password);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.ibtn_history;
      ImageView ibtnHistory = ViewBindings.findChildViewById(rootView, R.id.ibtn_history);
      if (ibtnHistory == null) {
        break missingId;
      }

      id = R.id.layout_auto_login;
      LinearLayout layoutAutoLogin = ViewBindings.findChildViewById(rootView, R.id.layout_auto_login);
      if (layoutAutoLogin == null) {
        break missingId;
      }

      id = R.id.layout_https;
      LinearLayout layoutHttps = ViewBindings.findChildViewById(rootView, R.id.layout_https);
      if (layoutHttps == null) {
        break missingId;
      }

      return new LoginInputFieldBinding((LinearLayout) rootView, cbAutoLogin, cbHttps, etAccount,
          etIpAddress, etPassword, ibtnHistory, layoutAutoLogin, layoutHttps);
    }
    // getResourceName turns the int id back into its package:type/entry name for the message, for
    // example one ending in id/et_ip_address.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
