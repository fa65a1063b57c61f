/*
 * Loads the history and LAN header strings from resources into ProfileActivity fields, and binds
 * no views or listeners. Every constructor funnels into the Context one, with the activity or the
 * view's context as the source. unbind is empty because only strings are assigned.
 */
package com.zalvono.DSfile.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

import com.zalvono.DSfile.R;

public final class ProfileActivity_ViewBinding implements Unbinder {
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    this(target, target);
  }

  @Deprecated
  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this(target, source.getContext());
  }

  public ProfileActivity_ViewBinding(ProfileActivity target, Context context) {
    Resources res = context.getResources();
    target.strHeaderHistory = res.getString(R.string.history);
    target.strHeaderDSInLAN = res.getString(R.string.login_ds_in_lan);
  }

  @Override
  public void unbind() {
  }
}
