/*
 * Binds the inflated dialog_drive_promotion layout to typed fields: the cancel and try-it-now
 * buttons, the TitlePageIndicator and the WrapContentHeightViewPager. bind looks up the four
 * children by id in that order. It returns a binding only when all four are present; otherwise it
 * throws with the resource name of the first one missing.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.viewpagerindicator.TitlePageIndicator;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.promotion.WrapContentHeightViewPager;

/**
 * Binding for dialog_drive_promotion: the promotion pages, their page indicator and the two
 * buttons under them.
 */
public final class DialogDrivePromotionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnTryItNow;

  @NonNull
  public final TitlePageIndicator indicator;

  @NonNull
  public final WrapContentHeightViewPager pager;

  /**
   * Private, so instances come only from bind, which has already checked each view for null.
   */
  private DialogDrivePromotionBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnTryItNow, @NonNull TitlePageIndicator indicator,
      @NonNull WrapContentHeightViewPager pager) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnTryItNow = btnTryItNow;
    this.indicator = indicator;
    this.pager = pager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDrivePromotionBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated with no parent, so no container supplies its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDrivePromotionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so it does not attach the view; addView below does that, which means
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_drive_promotion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDrivePromotionBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break out of the labeled block it still holds the
    // id that was not found.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_try_it_now;
      Button btnTryItNow = ViewBindings.findChildViewById(rootView, id);
      if (btnTryItNow == null) {
        break missingId;
      }

      id = R.id.indicator;
      TitlePageIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.pager;
      WrapContentHeightViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // A layout root of any type other than LinearLayout makes this cast throw
      // ClassCastException.
      return new DialogDrivePromotionBinding((LinearLayout) rootView, btnCancel, btnTryItNow,
          indicator, pager);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
