/*
 * Holds typed references to the views of the compress-options layout, so callers can use fields
 * instead of repeated ID lookups. Both inflate overloads create the layout and pass its root to
 * bind. bind finds sixteen required children by ID, binds the nested selection-mode include
 * through its own binding, and builds an instance only when every view is present. A missing view
 * ends bind with a NullPointerException naming the resource, so a layout edit that drops or
 * renames an ID fails when bind runs, not later on a null field.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class FragmentCompressOptionsBinding implements ViewBinding {
  /**
   * Root of the layout; bind casts the given view to LinearLayout, so the layout's top element has
   * to be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView archiveCompressionFormatTitle;

  @NonNull
  public final TextView archiveCompressionLevelTitle;

  @NonNull
  public final TextView archiveUpdateModeTitle;

  @NonNull
  public final TextView compressFormatContent;

  @NonNull
  public final TextView compressLevelContent;

  @NonNull
  public final EditText editTextArchiveName;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  @NonNull
  public final ImageView imageCompressionFormat;

  @NonNull
  public final ImageView imageCompressionLevel;

  @NonNull
  public final ImageView imageUpdateMode;

  @NonNull
  public final EditText passwordFirst;

  @NonNull
  public final EditText passwordSecond;

  /**
   * This holds the binding of the included selection-mode layout rather than a raw view, which
   * gives access to the views inside that include.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final Switch toggleIsPassword;

  @NonNull
  public final TextView updateModeContent;

  /**
   * Private so that instances come only from bind, after every argument has been found and checked
   * for null; every field is final, so the references stay fixed afterwards.
   */
  private FragmentCompressOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView archiveCompressionFormatTitle,
      @NonNull TextView archiveCompressionLevelTitle, @NonNull TextView archiveUpdateModeTitle,
      @NonNull TextView compressFormatContent, @NonNull TextView compressLevelContent,
      @NonNull EditText editTextArchiveName, @NonNull LinearLayout fakeActionbar,
      @NonNull TextView fakeActionbarTitle, @NonNull ImageView imageCompressionFormat,
      @NonNull ImageView imageCompressionLevel, @NonNull ImageView imageUpdateMode,
      @NonNull EditText passwordFirst, @NonNull EditText passwordSecond,
      @NonNull SelectModeBottomBinding selectionModeBottom, @NonNull Switch toggleIsPassword,
      @NonNull TextView updateModeContent) {
    this.rootView = rootView;
    this.archiveCompressionFormatTitle = archiveCompressionFormatTitle;
    this.archiveCompressionLevelTitle = archiveCompressionLevelTitle;
    this.archiveUpdateModeTitle = archiveUpdateModeTitle;
    this.compressFormatContent = compressFormatContent;
    this.compressLevelContent = compressLevelContent;
    this.editTextArchiveName = editTextArchiveName;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.imageCompressionFormat = imageCompressionFormat;
    this.imageCompressionLevel = imageCompressionLevel;
    this.imageUpdateMode = imageUpdateMode;
    this.passwordFirst = passwordFirst;
    this.passwordSecond = passwordSecond;
    this.selectionModeBottom = selectionModeBottom;
    this.toggleIsPassword = toggleIsPassword;
    this.updateModeContent = updateModeContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was passed to bind, which is the view a caller places on screen.
    return rootView;
  }

  @NonNull
  public static FragmentCompressOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container; use the
    // three-argument form when those matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCompressOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout root itself rather than the
    // parent; a given parent only supplies layout params, and attaching is done explicitly below.
    View root = inflater.inflate(R.layout.fragment_compress_options, parent, false);
    if (attachToParent) {
      // This branch requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCompressOptionsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the ID whose lookup
    // failed.
    int id;
    // The labeled block acts as one error exit: each break skips the return and falls through to
    // the exception code.
    missingId: {
      id = R.id.archive_compression_format_title;
      // findChildViewById searches the views below rootView; a null result means the inflated
      // layout has no view with this ID.
      TextView archiveCompressionFormatTitle = ViewBindings.findChildViewById(rootView, id);
      if (archiveCompressionFormatTitle == null) {
        break missingId;
      }

      id = R.id.archive_compression_level_title;
      TextView archiveCompressionLevelTitle = ViewBindings.findChildViewById(rootView, id);
      if (archiveCompressionLevelTitle == null) {
        break missingId;
      }

      id = R.id.archive_update_mode_title;
      TextView archiveUpdateModeTitle = ViewBindings.findChildViewById(rootView, id);
      if (archiveUpdateModeTitle == null) {
        break missingId;
      }

      id = R.id.compress_format_content;
      TextView compressFormatContent = ViewBindings.findChildViewById(rootView, id);
      if (compressFormatContent == null) {
        break missingId;
      }

      id = R.id.compress_level_content;
      TextView compressLevelContent = ViewBindings.findChildViewById(rootView, id);
      if (compressLevelContent == null) {
        break missingId;
      }

      id = R.id.editText_archive_name;
      EditText editTextArchiveName = ViewBindings.findChildViewById(rootView, id);
      if (editTextArchiveName == null) {
        break missingId;
      }

      id = R.id.fake_actionbar;
      LinearLayout fakeActionbar = ViewBindings.findChildViewById(rootView, id);
      if (fakeActionbar == null) {
        break missingId;
      }

      id = R.id.fake_actionbar_title;
      TextView fakeActionbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (fakeActionbarTitle == null) {
        break missingId;
      }

      id = R.id.image_compression_format;
      ImageView imageCompressionFormat = ViewBindings.findChildViewById(rootView, id);
      if (imageCompressionFormat == null) {
        break missingId;
      }

      id = R.id.image_compression_level;
      ImageView imageCompressionLevel = ViewBindings.findChildViewById(rootView, id);
      if (imageCompressionLevel == null) {
        break missingId;
      }

      id = R.id.image_update_mode;
      ImageView imageUpdateMode = ViewBindings.findChildViewById(rootView, id);
      if (imageUpdateMode == null) {
        break missingId;
      }

      id = R.id.password_first;
      EditText passwordFirst = ViewBindings.findChildViewById(rootView, id);
      if (passwordFirst == null) {
        break missingId;
      }

      id = R.id.password_second;
      EditText passwordSecond = ViewBindings.findChildViewById(rootView, id);
      if (passwordSecond == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      // Looked up as a plain View because it is the root of an include; the nested bind below
      // casts it and checks that layout's own children.
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      // If the included layout lacks one of its own required views, the nested bind throws here,
      // before any of the later lookups in this method run.
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      id = R.id.toggle_is_password;
      Switch toggleIsPassword = ViewBindings.findChildViewById(rootView, id);
      if (toggleIsPassword == null) {
        break missingId;
      }

      id = R.id.update_mode_content;
      TextView updateModeContent = ViewBindings.findChildViewById(rootView, id);
      if (updateModeContent == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if rootView
      // is not a LinearLayout.
      return new FragmentCompressOptionsBinding((LinearLayout) rootView,
          archiveCompressionFormatTitle, archiveCompressionLevelTitle, archiveUpdateModeTitle,
          compressFormatContent, compressLevelContent, editTextArchiveName, fakeActionbar,
          fakeActionbarTitle, imageCompressionFormat, imageCompressionLevel, imageUpdateMode,
          passwordFirst, passwordSecond, binding_selectionModeBottom, toggleIsPassword,
          updateModeContent);
    }
    // Converts the numeric ID into its resource name, of the form
    // package:id/compress_level_content, which is easier to trace than the integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing ID in lookup order is reported, even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
