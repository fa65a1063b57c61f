/*
 * Ties LoginActivity's fields and handlers to its layout. The source-taking constructor looks up
 * each required view once and writes eight fields onto the activity. It routes focus changes on
 * the IP field to focusChange and checked changes on the auto-login box to checkAutoLogin. Clicks
 * on the login button, the two option rows and three more buttons go through debounced listeners
 * to clickLogin, clickCheckBox or clickView. Private view fields keep every listened view so
 * unbind can detach the listeners after clearing the activity's fields.
 */
package com.zalvono.DSfile.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvono.DSfile.R;

public final class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View view2131362032;

  private View view2131361921;

  private View view2131361932;

  private View view2131362170;

  private View view2131362168;

  private View view2131362108;

  private View view2131362210;

  private View view2131362212;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // The decor view holds views only after the activity's content is set, so this must run after
    // the layout is in place.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.et_ip_address, "field 'mEditTextIP' and method 'focusChange'");
    // The same looked-up view serves both the field and the focus listener, and castView fails if
    // it is not an EditText.
    target.mEditTextIP = Utils.castView(view, R.id.et_ip_address, "field 'mEditTextIP'", EditText.class);
    view2131362032 = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // p1 is the new focus state, true when the IP field gains focus and false when it loses
        // it.
        target.focusChange(p1);
      }
    });
    target.mEditTextAccount = Utils.findRequiredViewAsType(source, R.id.et_account, "field 'mEditTextAccount'", EditText.class);
    target.mEditTextPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'mEditTextPassword'", EditText.class);
    target.mCheckBoxHttps = Utils.findRequiredViewAsType(source, R.id.cb_https, "field 'mCheckBoxHttps'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'mLoginView' and method 'clickLogin'");
    target.mLoginView = view;
    view2131361921 = view;
    // Debouncing drops rapid repeat clicks, so a double tap does not call clickLogin twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.cb_auto_login, "field 'mCheckBoxAutoLogin' and method 'checkAutoLogin'");
    target.mCheckBoxAutoLogin = Utils.castView(view, R.id.cb_auto_login, "field 'mCheckBoxAutoLogin'", CheckBox.class);
    view2131361932 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // p1 is the box's new checked state.
        target.checkAutoLogin(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_https, "field 'mLayoutHttps' and method 'clickCheckBox'");
    target.mLayoutHttps = view;
    view2131362170 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Both option rows share clickCheckBox, and passing the clicked view lets the handler tell
        // the HTTPS row from the auto-login row.
        target.clickCheckBox(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_auto_login, "field 'mLayoutAutoLogin' and method 'clickCheckBox'");
    target.mLayoutAutoLogin = view;
    view2131362168 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCheckBox(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ibtn_history, "method 'clickView'");
    view2131362108 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The history, offline and settings buttons all share clickView, which must branch on the
        // passed view.
        target.clickView(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.login_offline, "method 'clickView'");
    view2131362210 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickView(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.login_setting, "method 'clickView'");
    view2131362212 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickView(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // unbind is single-use because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's fields stops it from holding views after unbinding.
    target.mEditTextIP = null;
    target.mEditTextAccount = null;
    target.mEditTextPassword = null;
    target.mCheckBoxHttps = null;
    target.mLoginView = null;
    target.mCheckBoxAutoLogin = null;
    target.mLayoutHttps = null;
    target.mLayoutAutoLogin = null;

    // Each anonymous listener captures target, so a listener left on a view would keep the
    // activity reachable, and each view's listener is therefore removed before its reference is
    // dropped.
    view2131362032.setOnFocusChangeListener(null);
    view2131362032 = null;
    view2131361921.setOnClickListener(null);
    view2131361921 = null;
    ((CompoundButton) view2131361932).setOnCheckedChangeListener(null);
    view2131361932 = null;
    view2131362170.setOnClickListener(null);
    view2131362170 = null;
    view2131362168.setOnClickListener(null);
    view2131362168 = null;
    view2131362108.setOnClickListener(null);
    view2131362108 = null;
    view2131362210.setOnClickListener(null);
    view2131362210 = null;
    view2131362212.setOnClickListener(null);
    view2131362212 = null;
  }
}
