/*
 * Binds the activity_photo_backup_init layout: a LinearLayout holding two change buttons,
 * destination and last-upload text views, a RadioGroup, three RadioButtons, three CheckBoxes, a
 * config text view and an included bottom bar. inflate loads the layout and calls bind. bind looks
 * up each view by id in field order, wraps the included bar in SelectModeBottomBinding, and throws
 * a NullPointerException naming the first missing id. All fields are final and set once by the
 * private constructor, so a binding comes only from inflate or bind.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class ActivityPhotoBackupInitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout btnChangeDest;

  @NonNull
  public final FrameLayout btnChangeSrc;

  @NonNull
  public final TextView config;

  @NonNull
  public final CheckBox keepOrigName;

  @NonNull
  public final RadioButton rbFromNow;

  @NonNull
  public final RadioButton rbRestore;

  @NonNull
  public final RadioButton rbUploadAll;

  @NonNull
  public final RadioGroup rgRecoverSettings;

  /**
   * Typed binding of the included bottom bar rather than a raw View; its own views are reached
   * through it.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final TextView tvDestFolder;

  @NonNull
  public final TextView tvLastUploadStat;

  @NonNull
  public final CheckBox uploadOnlyPhoto;

  @NonNull
  public final CheckBox uploadOnlyWifi;

  private ActivityPhotoBackupInitBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout btnChangeDest, @NonNull FrameLayout btnChangeSrc,
      @NonNull TextView config, @NonNull CheckBox keepOrigName, @NonNull RadioButton rbFromNow,
      @NonNull RadioButton rbRestore, @NonNull RadioButton rbUploadAll,
      @NonNull RadioGroup rgRecoverSettings, @NonNull SelectModeBottomBinding selectionModeBottom,
      @NonNull TextView tvDestFolder, @NonNull TextView tvLastUploadStat,
      @NonNull CheckBox uploadOnlyPhoto, @NonNull CheckBox uploadOnlyWifi) {
    this.rootView = rootView;
    this.btnChangeDest = btnChangeDest;
    this.btnChangeSrc = btnChangeSrc;
    this.config = config;
    this.keepOrigName = keepOrigName;
    this.rbFromNow = rbFromNow;
    this.rbRestore = rbRestore;
    this.rbUploadAll = rbUploadAll;
    this.rgRecoverSettings = rgRecoverSettings;
    this.selectionModeBottom = selectionModeBottom;
    this.tvDestFolder = tvDestFolder;
    this.tvLastUploadStat = tvLastUploadStat;
    this.uploadOnlyPhoto = uploadOnlyPhoto;
    this.uploadOnlyWifi = uploadOnlyWifi;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoBackupInitBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates with no parent, so the root gets no parent layout params
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoBackupInitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only supplies layout params; addView then needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_photo_backup_init, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoBackupInitBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each lookup searches the descendants of rootView, so views nested inside the radio group or
    // other containers are still found by their ids.
    missingId: {
      id = R.id.btn_change_dest;
      FrameLayout btnChangeDest = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeDest == null) {
        break missingId;
      }

      id = R.id.btn_change_src;
      FrameLayout btnChangeSrc = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeSrc == null) {
        break missingId;
      }

      id = R.id.config;
      TextView config = ViewBindings.findChildViewById(rootView, id);
      if (config == null) {
        break missingId;
      }

      id = R.id.keep_orig_name;
      CheckBox keepOrigName = ViewBindings.findChildViewById(rootView, id);
      if (keepOrigName == null) {
        break missingId;
      }

      id = R.id.rb_from_now;
      RadioButton rbFromNow = ViewBindings.findChildViewById(rootView, id);
      if (rbFromNow == null) {
        break missingId;
      }

      id = R.id.rb_restore;
      RadioButton rbRestore = ViewBindings.findChildViewById(rootView, id);
      if (rbRestore == null) {
        break missingId;
      }

      id = R.id.rb_upload_all;
      RadioButton rbUploadAll = ViewBindings.findChildViewById(rootView, id);
      if (rbUploadAll == null) {
        break missingId;
      }

      id = R.id.rg_recover_settings;
      RadioGroup rgRecoverSettings = ViewBindings.findChildViewById(rootView, id);
      if (rgRecoverSettings == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      // Found as a plain View because it is the root of an included layout;
      // SelectModeBottomBinding.bind then gives typed access to its children.
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      // A view missing after the included bar still fails here even though the bar is already
      // bound, so the caller never gets a partial binding.
      id = R.id.tv_dest_folder;
      TextView tvDestFolder = ViewBindings.findChildViewById(rootView, id);
      if (tvDestFolder == null) {
        break missingId;
      }

      id = R.id.tv_last_upload_stat;
      TextView tvLastUploadStat = ViewBindings.findChildViewById(rootView, id);
      if (tvLastUploadStat == null) {
        break missingId;
      }

      id = R.id.upload_only_photo;
      CheckBox uploadOnlyPhoto = ViewBindings.findChildViewById(rootView, id);
      if (uploadOnlyPhoto == null) {
        break missingId;
      }

      id = R.id.upload_only_wifi;
      CheckBox uploadOnlyWifi = ViewBindings.findChildViewById(rootView, id);
      if (uploadOnlyWifi == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; the root must be a LinearLayout for the
      // cast.
      return new ActivityPhotoBackupInitBinding((LinearLayout) rootView, btnChangeDest, btnChangeSrc,
          config, keepOrigName, rbFromNow, rbRestore, rbUploadAll, rgRecoverSettings,
          binding_selectionModeBottom, tvDestFolder, tvLastUploadStat, uploadOnlyPhoto,
          uploadOnlyWifi);
    }
    // For example, if rb_restore is missing but rb_from_now was found, id holds rb_restore's id
    // here and the message carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
