/*
 * Binds the resource-property layout to typed references for thirty-two required child views: text
 * views, image views, linear layouts, plain views and one SimpleDraweeView. inflate builds the
 * view tree and passes its root to bind, which looks each id up in a fixed order and then hands
 * every result to the private constructor in a single call. If any lookup returns null, bind stops
 * there and throws a NullPointerException carrying that id's resource name, so a caller gets
 * either a fully populated binding or an exception. Every field is final and set exactly once, in
 * the constructor.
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalvono.DSfile.R;

public final class FragmentResourcePropertyBinding implements ViewBinding {
  /**
   * Kept private and typed LinearLayout so getRoot can return the narrower type; it is the very
   * view passed to bind, not one of the children below it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every typed field here, bind fills it through an implicit cast, so a view with this id
   * but of another class throws ClassCastException in bind rather than being reported as missing.
   */
  @NonNull
  public final ImageView btnDown;

  @NonNull
  public final ImageView btnUp;

  @NonNull
  public final TextView contentAccessLink;

  @NonNull
  public final TextView contentDownloadLink;

  @NonNull
  public final TextView contentGroup;

  @NonNull
  public final TextView contentLocation;

  @NonNull
  public final TextView contentOwner;

  @NonNull
  public final TextView contentRetention;

  @NonNull
  public final TextView contentStatus;

  @NonNull
  public final TextView contentWormState;

  /**
   * Declared as plain View, so any view class carrying this id satisfies the lookup;
   * retentionSplitLine and statusSplitLine are held the same way.
   */
  @NonNull
  public final View downloadLinkSplitLine;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  @NonNull
  public final TextView fileName;

  /**
   * Requires a SimpleDraweeView at this id; a plain ImageView there would pass the null check but
   * fail the cast in bind.
   */
  @NonNull
  public final SimpleDraweeView icon;

  @NonNull
  public final LinearLayout layoutDownloadLink;

  @NonNull
  public final LinearLayout layoutRetention;

  @NonNull
  public final LinearLayout layoutStatus;

  @NonNull
  public final LinearLayout layoutWorm;

  @NonNull
  public final TextView mtime;

  @NonNull
  public final TextView noteRetention;

  @NonNull
  public final View retentionSplitLine;

  @NonNull
  public final TextView size;

  @NonNull
  public final View statusSplitLine;

  @NonNull
  public final TextView titleAccessLink;

  @NonNull
  public final TextView titleDownloadLink;

  @NonNull
  public final TextView titleGroup;

  @NonNull
  public final TextView titleLocation;

  @NonNull
  public final TextView titleOwner;

  @NonNull
  public final TextView titleRetention;

  @NonNull
  public final TextView titleStatus;

  @NonNull
  public final TextView titleWormState;

  /**
   * Private and called only from bind. Many neighbouring parameters share the TextView type, so
   * the argument order at the call site must mirror this list exactly: swapping two of them still
   * compiles but wires each field to the other's view.
   */
  private FragmentResourcePropertyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnDown, @NonNull ImageView btnUp,
      @NonNull TextView contentAccessLink, @NonNull TextView contentDownloadLink,
      @NonNull TextView contentGroup, @NonNull TextView contentLocation,
      @NonNull TextView contentOwner, @NonNull TextView contentRetention,
      @NonNull TextView contentStatus, @NonNull TextView contentWormState,
      @NonNull View downloadLinkSplitLine, @NonNull LinearLayout fakeActionbar,
      @NonNull TextView fakeActionbarTitle, @NonNull TextView fileName,
      @NonNull SimpleDraweeView icon, @NonNull LinearLayout layoutDownloadLink,
      @NonNull LinearLayout layoutRetention, @NonNull LinearLayout layoutStatus,
      @NonNull LinearLayout layoutWorm, @NonNull TextView mtime, @NonNull TextView noteRetention,
      @NonNull View retentionSplitLine, @NonNull TextView size,
      @NonNull View statusSplitLine, @NonNull TextView titleAccessLink,
      @NonNull TextView titleDownloadLink, @NonNull TextView titleGroup,
      @NonNull TextView titleLocation, @NonNull TextView titleOwner,
      @NonNull TextView titleRetention, @NonNull TextView titleStatus,
      @NonNull TextView titleWormState) {
    // Plain reference assignments; no view is cloned or re-parented, so the binding and the view
    // tree share the same objects.
    this.rootView = rootView;
    this.btnDown = btnDown;
    this.btnUp = btnUp;
    this.contentAccessLink = contentAccessLink;
    this.contentDownloadLink = contentDownloadLink;
    this.contentGroup = contentGroup;
    this.contentLocation = contentLocation;
    this.contentOwner = contentOwner;
    this.contentRetention = contentRetention;
    this.contentStatus = contentStatus;
    this.contentWormState = contentWormState;
    this.downloadLinkSplitLine = downloadLinkSplitLine;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.fileName = fileName;
    this.icon = icon;
    this.layoutDownloadLink = layoutDownloadLink;
    this.layoutRetention = layoutRetention;
    this.layoutStatus = layoutStatus;
    this.layoutWorm = layoutWorm;
    this.mtime = mtime;
    this.noteRetention = noteRetention;
    this.retentionSplitLine = retentionSplitLine;
    this.size = size;
    this.statusSplitLine = statusSplitLine;
    this.titleAccessLink = titleAccessLink;
    this.titleDownloadLink = titleDownloadLink;
    this.titleGroup = titleGroup;
    this.titleLocation = titleLocation;
    this.titleOwner = titleOwner;
    this.titleRetention = titleRetention;
    this.titleStatus = titleStatus;
    this.titleWormState = titleWormState;
  }

  /**
   * Returns the root handed to bind, the same object on every call.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentResourcePropertyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater creates no parent-specific layout params for the root, and the
    // root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentResourcePropertyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params matching its type;
    // attachment is left to the next step, which needs a non-null parent whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.fragment_resource_property, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a missing child throws after the root has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Accepts any already-inflated tree, not only one from inflate, as long as it has a LinearLayout
   * root and contains every listed id.
   */
  @NonNull
  public static FragmentResourcePropertyBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing child can be reported by resource name.
    int id;
    missingId: {
      // Lookups follow this fixed sequence, alphabetical by id name, and the first null ends the
      // block; later ids are not checked at all.
      id = R.id.btn_down;
      ImageView btnDown = ViewBindings.findChildViewById(rootView, R.id.btn_down);
      if (btnDown == null) {
        break missingId;
      }

      id = R.id.btn_up;
      ImageView btnUp = ViewBindings.findChildViewById(rootView, R.id.btn_up);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.content_access_link;
      TextView contentAccessLink = ViewBindings.findChildViewById(rootView, R.id.content_access_link);
      if (contentAccessLink == null) {
        break missingId;
      }

      id = R.id.content_download_link;
      TextView contentDownloadLink = ViewBindings.findChildViewById(rootView, R.id.content_download_link);
      if (contentDownloadLink == null) {
        break missingId;
      }

      id = R.id.content_group;
      TextView contentGroup = ViewBindings.findChildViewById(rootView, R.id.content_group);
      if (contentGroup == null) {
        break missingId;
      }

      id = R.id.content_location;
      TextView contentLocation = ViewBindings.findChildViewById(rootView, R.id.content_location);
      if (contentLocation == null) {
        break missingId;
      }

      id = R.id.content_owner;
      TextView contentOwner = ViewBindings.findChildViewById(rootView, R.id.content_owner);
      if (contentOwner == null) {
        break missingId;
      }

      id = R.id.content_retention;
      TextView contentRetention = ViewBindings.findChildViewById(rootView, R.id.content_retention);
      if (contentRetention == null) {
        break missingId;
      }

      id = R.id.content_status;
      TextView contentStatus = ViewBindings.findChildViewById(rootView, R.id.content_status);
      if (contentStatus == null) {
        break missingId;
      }

      id = R.id.content_worm_state;
      TextView contentWormState = ViewBindings.findChildViewById(rootView, R.id.content_worm_state);
      if (contentWormState == null) {
        break missingId;
      }

      id = R.id.download_link_split_line;
      // Even though any view class is accepted, the id must still exist somewhere below rootView.
      View downloadLinkSplitLine = ViewBindings.findChildViewById(rootView, R.id.download_link_split_line);
      if (downloadLinkSplitLine == null) {
        break missingId;
      }

      id = R.id.fake_actionbar;
      LinearLayout fakeActionbar = ViewBindings.findChildViewById(rootView, R.id.fake_actionbar);
      if (fakeActionbar == null) {
        break missingId;
      }

      id = R.id.fake_actionbar_title;
      // Each id is searched in the whole tree below rootView, not only among its direct children,
      // so this view is found whether or not it sits inside fakeActionbar.
      TextView fakeActionbarTitle = ViewBindings.findChildViewById(rootView, R.id.fake_actionbar_title);
      if (fakeActionbarTitle == null) {
        break missingId;
      }

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, R.id.file_name);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.icon;
      SimpleDraweeView icon = ViewBindings.findChildViewById(rootView, R.id.icon);
      if (icon == null) {
        break missingId;
      }

      id = R.id.layout_download_link;
      LinearLayout layoutDownloadLink = ViewBindings.findChildViewById(rootView, R.id.layout_download_link);
      if (layoutDownloadLink == null) {
        break missingId;
      }

      id = R.id.layout_retention;
      LinearLayout layoutRetention = ViewBindings.findChildViewById(rootView, R.id.layout_retention);
      if (layoutRetention == null) {
        break missingId;
      }

      id = R.id.layout_status;
      LinearLayout layoutStatus = ViewBindings.findChildViewById(rootView, R.id.layout_status);
      if (layoutStatus == null) {
        break missingId;
      }

      id = R.id.layout_worm;
      LinearLayout layoutWorm = ViewBindings.findChildViewById(rootView, R.id.layout_worm);
      if (layoutWorm == null) {
        break missingId;
      }

      id = R.id.mtime;
      TextView mtime = ViewBindings.findChildViewById(rootView, R.id.mtime);
      if (mtime == null) {
        break missingId;
      }

      id = R.id.note_retention;
      TextView noteRetention = ViewBindings.findChildViewById(rootView, R.id.note_retention);
      if (noteRetention == null) {
        break missingId;
      }

      id = R.id.retention_split_line;
      View retentionSplitLine = ViewBindings.findChildViewById(rootView, R.id.retention_split_line);
      if (retentionSplitLine == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, R.id.size);
      if (size == null) {
        break missingId;
      }

      id = R.id.status_split_line;
      View statusSplitLine = ViewBindings.findChildViewById(rootView, R.id.status_split_line);
      if (statusSplitLine == null) {
        break missingId;
      }

      id = R.id.title_access_link;
      TextView titleAccessLink = ViewBindings.findChildViewById(rootView, R.id.title_access_link);
      if (titleAccessLink == null) {
        break missingId;
      }

      id = R.id.title_download_link;
      TextView titleDownloadLink = ViewBindings.findChildViewById(rootView, R.id.title_download_link);
      if (titleDownloadLink == null) {
        break missingId;
      }

      id = R.id.title_group;
      TextView titleGroup = ViewBindings.findChildViewById(rootView, R.id.title_group);
      if (titleGroup == null) {
        break missingId;
      }

      id = R.id.title_location;
      TextView titleLocation = ViewBindings.findChildViewById(rootView, R.id.title_location);
      if (titleLocation == null) {
        break missingId;
      }

      id = R.id.title_owner;
      TextView titleOwner = ViewBindings.findChildViewById(rootView, R.id.title_owner);
      if (titleOwner == null) {
        break missingId;
      }

      id = R.id.title_retention;
      TextView titleRetention = ViewBindings.findChildViewById(rootView, R.id.title_retention);
      if (titleRetention == null) {
        break missingId;
      }

      id = R.id.title_status;
      TextView titleStatus = ViewBindings.findChildViewById(rootView, R.id.title_status);
      if (titleStatus == null) {
        break missingId;
      }

      id = R.id.title_worm_state;
      TextView titleWormState = ViewBindings.findChildViewById(rootView, R.id.title_worm_state);
      if (titleWormState == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root class throws
      // ClassCastException only after all thirty-two lookups have succeeded.
      return new FragmentResourcePropertyBinding((LinearLayout) rootView, btnDown, btnUp,
          contentAccessLink, contentDownloadLink, contentGroup, contentLocation, contentOwner,
          contentRetention, contentStatus, contentWormState, downloadLinkSplitLine, fakeActionbar,
          fakeActionbarTitle, fileName, icon, layoutDownloadLink, layoutRetention, layoutStatus,
          layoutWorm, mtime, noteRetention, retentionSplitLine, size, statusSplitLine,
          titleAccessLink, titleDownloadLink, titleGroup, titleLocation, titleOwner, titleRetention,
          titleStatus, titleWormState);
    }
    // Reached only through a break, with id holding the earliest failing lookup: if btn_down and
    // size are both absent, the message names btn_down alone, and size is reported only on a later
    // bind once btn_down exists.
    String missingId = rootView.getResources().getResourceName(id);
    // The message appends the package-qualified name that getResourceName returns, not the numeric
    // id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
