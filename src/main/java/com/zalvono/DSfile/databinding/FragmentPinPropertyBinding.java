/*
 * Binds the fragment_pin_property layout. inflate creates the view tree and hands its root to
 * bind, which looks up eleven child views by id and stores them in the final fields of a new
 * instance. All eleven are plain views with no included sub-layouts, so every check happens in
 * this one method.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class FragmentPinPropertyBinding implements ViewBinding {
  /**
   * bind casts its argument to LinearLayout, so the layout's root must be one; children are found
   * below the root, never as the root itself.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView contentLocation;

  @NonNull
  public final TextView contentStatus;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView mtime;

  @NonNull
  public final TextView size;

  @NonNull
  public final LinearLayout statusLayout;

  @NonNull
  public final TextView titleLocation;

  @NonNull
  public final TextView titleStatus;

  private FragmentPinPropertyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView contentLocation, @NonNull TextView contentStatus,
      @NonNull LinearLayout fakeActionbar, @NonNull TextView fakeActionbarTitle,
      @NonNull TextView fileName, @NonNull ImageView icon, @NonNull TextView mtime,
      @NonNull TextView size, @NonNull LinearLayout statusLayout, @NonNull TextView titleLocation,
      @NonNull TextView titleStatus) {
    this.rootView = rootView;
    this.contentLocation = contentLocation;
    this.contentStatus = contentStatus;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.fileName = fileName;
    this.icon = icon;
    this.mtime = mtime;
    this.size = size;
    this.statusLayout = statusLayout;
    this.titleLocation = titleLocation;
    this.titleStatus = titleStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPinPropertyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached; with no parent, the root's layout_ attributes have nothing to build
    // layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPinPropertyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching, if asked for, happens in the
    // next step, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_pin_property, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPinPropertyBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // Lookups run in field order, and a break leaves id set to the view that was not found.
    missingId: {
      id = R.id.content_location;
      TextView contentLocation = ViewBindings.findChildViewById(rootView, id);
      if (contentLocation == null) {
        break missingId;
      }

      id = R.id.content_status;
      TextView contentStatus = ViewBindings.findChildViewById(rootView, id);
      if (contentStatus == null) {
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

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.mtime;
      TextView mtime = ViewBindings.findChildViewById(rootView, id);
      if (mtime == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      id = R.id.status_layout;
      LinearLayout statusLayout = ViewBindings.findChildViewById(rootView, id);
      if (statusLayout == null) {
        break missingId;
      }

      id = R.id.title_location;
      TextView titleLocation = ViewBindings.findChildViewById(rootView, id);
      if (titleLocation == null) {
        break missingId;
      }

      id = R.id.title_status;
      TextView titleStatus = ViewBindings.findChildViewById(rootView, id);
      if (titleStatus == null) {
        break missingId;
      }

      // Reached only once all eleven lookups have returned non-null views; the LinearLayout cast
      // fails with ClassCastException for a root of any other type.
      return new FragmentPinPropertyBinding((LinearLayout) rootView, contentLocation, contentStatus,
          fakeActionbar, fakeActionbarTitle, fileName, icon, mtime, size, statusLayout,
          titleLocation, titleStatus);
    }
    // For example, if content_location is found but content_status is not, id still holds
    // R.id.content_status, and the message carries that id's full package:id/content_status name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
