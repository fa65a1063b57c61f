/*
 * Connects the analytics settings switch to its activity. Construction looks up the required
 * switch in the source hierarchy, which is the window decor view by default, and routes every
 * checked-state change to switchChanged without the new state. unbind detaches that listener and
 * drops the references, and it can succeed only once.
 */
package com.zalvono.DSfile.activities;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.DSfile.R;

public final class AnalyticsSettingsActivity_ViewBinding implements Unbinder {
  private AnalyticsSettingsActivity target;

  private View view2131362488;

  public AnalyticsSettingsActivity_ViewBinding(AnalyticsSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AnalyticsSettingsActivity_ViewBinding(final AnalyticsSettingsActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView fails at bind time if the id is absent, and the quoted text names the
    // binding in that error.
    view = Utils.findRequiredView(source, R.id.switch_compat_user_ANSWER, "method 'switchChanged'");
    view2131362488 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.switchChanged();
      }
    });
  }

  @Override
  public void unbind() {
    AnalyticsSettingsActivity target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

      ((CompoundButton) view2131362488).setOnCheckedChangeListener(null);
      view2131362488 = null;
  }
}
