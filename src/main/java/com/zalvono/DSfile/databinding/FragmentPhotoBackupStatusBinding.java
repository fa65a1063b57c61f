/*
 * Wraps the fragment_photo_backup_status layout in an object whose final fields hold direct
 * references to its views, so callers avoid repeated id lookups. Both inflate overloads inflate
 * the layout and pass its root to bind. bind finds every required child by id and binds the two
 * included sub-layouts through their own binding classes. It then either builds the object through
 * the private constructor or throws, naming the first absent id. Each reference is set once and
 * never reassigned, so an instance stays tied to the one view tree it was bound from.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class FragmentPhotoBackupStatusBinding implements ViewBinding {
  /**
   * Root of the bound tree; bind casts its argument to FrameLayout, so the layout's top element
   * has to be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ScrollView activatedView;

  @NonNull
  public final LinearLayout backupStatusView;

  @NonNull
  public final FrameLayout btnChangeDest;

  @NonNull
  public final FrameLayout btnChangeSrc;

  @NonNull
  public final FrameLayout btnReleaseSpace;

  @NonNull
  public final LinearLayout connectionViewGroup;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ImageView ivUploadStatusIcon;

  @NonNull
  public final ImageView ivUploadingPhoto;

  @NonNull
  public final CheckBox keepOrigName;

  @NonNull
  public final ProgressBar pbFileProgress;

  /**
   * Holds a nested binding rather than a View: the included login layout is bound by its own
   * class, which gives access to that layout's children.
   */
  @NonNull
  public final PreferenceLoginBinding photoBackupLogin;

  /**
   * Nested binding for the included logout layout, built the same way through
   * PreferenceLogoutBinding.
   */
  @NonNull
  public final PreferenceLogoutBinding photoBackupLogout;

  @NonNull
  public final TextView srcConfig;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvConnectStatus;

  @NonNull
  public final TextView tvDestFolder;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvUploadStatus;

  @NonNull
  public final CheckBox uploadOnlyPhoto;

  @NonNull
  public final CheckBox uploadOnlyWifi;

  /**
   * Private, so instances come only from bind, which checks every argument for null before calling
   * it; that is what lets all fields carry NonNull.
   */
  private FragmentPhotoBackupStatusBinding(@NonNull FrameLayout rootView,
      @NonNull ScrollView activatedView, @NonNull LinearLayout backupStatusView,
      @NonNull FrameLayout btnChangeDest, @NonNull FrameLayout btnChangeSrc,
      @NonNull FrameLayout btnReleaseSpace, @NonNull LinearLayout connectionViewGroup,
      @NonNull LinearLayout emptyView, @NonNull ImageView ivUploadStatusIcon,
      @NonNull ImageView ivUploadingPhoto, @NonNull CheckBox keepOrigName,
      @NonNull ProgressBar pbFileProgress, @NonNull PreferenceLoginBinding photoBackupLogin,
      @NonNull PreferenceLogoutBinding photoBackupLogout, @NonNull TextView srcConfig,
      @NonNull TextView tvAccount, @NonNull TextView tvAddress, @NonNull TextView tvConnectStatus,
      @NonNull TextView tvDestFolder, @NonNull TextView tvProgress,
      @NonNull TextView tvUploadStatus, @NonNull CheckBox uploadOnlyPhoto,
      @NonNull CheckBox uploadOnlyWifi) {
    this.rootView = rootView;
    this.activatedView = activatedView;
    this.backupStatusView = backupStatusView;
    this.btnChangeDest = btnChangeDest;
    this.btnChangeSrc = btnChangeSrc;
    this.btnReleaseSpace = btnReleaseSpace;
    this.connectionViewGroup = connectionViewGroup;
    this.emptyView = emptyView;
    this.ivUploadStatusIcon = ivUploadStatusIcon;
    this.ivUploadingPhoto = ivUploadingPhoto;
    this.keepOrigName = keepOrigName;
    this.pbFileProgress = pbFileProgress;
    this.photoBackupLogin = photoBackupLogin;
    this.photoBackupLogout = photoBackupLogout;
    this.srcConfig = srcConfig;
    this.tvAccount = tvAccount;
    this.tvAddress = tvAddress;
    this.tvConnectStatus = tvConnectStatus;
    this.tvDestFolder = tvDestFolder;
    this.tvProgress = tvProgress;
    this.tvUploadStatus = tvUploadStatus;
    this.uploadOnlyPhoto = uploadOnlyPhoto;
    this.uploadOnlyWifi = uploadOnlyWifi;
  }

  /**
   * Returns the FrameLayout type instead of plain View, so callers can use the root as a
   * FrameLayout without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoBackupStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no parent from which to build layout parameters for
    // the root, so the root's layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoBackupStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true; the parent is
    // still passed so it can build layout parameters for the root, and attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.fragment_photo_backup_status, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, since addView is called on it directly; the
      // root is added before bind runs, so if bind then throws, the view stays in the parent.
      parent.addView(root);
    }
    // bind receives the same tree whether or not it was attached.
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoBackupStatusBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // The labeled block lets each failed lookup jump straight to the throw below while id still
    // holds the id that failed; reaching the return means every lookup succeeded.
    missingId: {
      id = R.id.activated_view;
      // findChildViewById searches each child of rootView together with that child's descendants,
      // but never rootView itself, so nested views are found while an id on the root is not.
      ScrollView activatedView = ViewBindings.findChildViewById(rootView, id);
      if (activatedView == null) {
        break missingId;
      }

      id = R.id.backup_status_view;
      LinearLayout backupStatusView = ViewBindings.findChildViewById(rootView, id);
      if (backupStatusView == null) {
        break missingId;
      }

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

      id = R.id.btn_release_space;
      FrameLayout btnReleaseSpace = ViewBindings.findChildViewById(rootView, id);
      if (btnReleaseSpace == null) {
        break missingId;
      }

      id = R.id.connection_view_group;
      LinearLayout connectionViewGroup = ViewBindings.findChildViewById(rootView, id);
      if (connectionViewGroup == null) {
        break missingId;
      }

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.iv_upload_status_icon;
      ImageView ivUploadStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivUploadStatusIcon == null) {
        break missingId;
      }

      id = R.id.iv_uploading_photo;
      ImageView ivUploadingPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivUploadingPhoto == null) {
        break missingId;
      }

      id = R.id.keep_orig_name;
      CheckBox keepOrigName = ViewBindings.findChildViewById(rootView, id);
      if (keepOrigName == null) {
        break missingId;
      }

      id = R.id.pb_file_progress;
      ProgressBar pbFileProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbFileProgress == null) {
        break missingId;
      }

      id = R.id.photo_backup_login;
      // Looked up as a plain View because the include's root is handed to
      // PreferenceLoginBinding.bind, which resolves the included children itself.
      View photoBackupLogin = ViewBindings.findChildViewById(rootView, id);
      if (photoBackupLogin == null) {
        break missingId;
      }
      // The nested bind runs its own checks and throws on its own missing views, before
      // photo_backup_logout and the later ids here are tried.
      PreferenceLoginBinding binding_photoBackupLogin = PreferenceLoginBinding.bind(photoBackupLogin);

      id = R.id.photo_backup_logout;
      View photoBackupLogout = ViewBindings.findChildViewById(rootView, id);
      if (photoBackupLogout == null) {
        break missingId;
      }
      // A failure inside this nested bind likewise stops this method before src_config is checked.
      PreferenceLogoutBinding binding_photoBackupLogout = PreferenceLogoutBinding.bind(photoBackupLogout);

      id = R.id.src_config;
      TextView srcConfig = ViewBindings.findChildViewById(rootView, id);
      if (srcConfig == null) {
        break missingId;
      }

      id = R.id.tv_account;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tv_address;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      id = R.id.tv_connect_status;
      TextView tvConnectStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectStatus == null) {
        break missingId;
      }

      id = R.id.tv_dest_folder;
      TextView tvDestFolder = ViewBindings.findChildViewById(rootView, id);
      if (tvDestFolder == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_upload_status;
      TextView tvUploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadStatus == null) {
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

      // The FrameLayout cast throws ClassCastException if rootView has another type, and this
      // happens only after all child lookups have passed.
      return new FragmentPhotoBackupStatusBinding((FrameLayout) rootView, activatedView,
          backupStatusView, btnChangeDest, btnChangeSrc, btnReleaseSpace, connectionViewGroup,
          emptyView, ivUploadStatusIcon, ivUploadingPhoto, keepOrigName, pbFileProgress,
          binding_photoBackupLogin, binding_photoBackupLogout, srcConfig, tvAccount, tvAddress,
          tvConnectStatus, tvDestFolder, tvProgress, tvUploadStatus, uploadOnlyPhoto,
          uploadOnlyWifi);
    }
    // getResourceName gives the full name in package:type/entry form; for example, if
    // activated_view through src_config are found but tv_account is not, id is R.id.tv_account
    // here and the message ends with :id/tv_account.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so a caller gets either a fully
    // populated binding or no binding at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
