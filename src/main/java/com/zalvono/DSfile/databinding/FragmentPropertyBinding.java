/*
 * Gives typed access to the views of the fragment_property layout. inflate inflates that layout
 * and hands its root to bind. bind finds each required child by id in a fixed order and builds the
 * binding through the private constructor, so a binding exists only when every view was found. The
 * first id that can't be found stops the search and raises a NullPointerException naming that
 * resource. The root must be a LinearLayout, because bind casts it to one.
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

public final class FragmentPropertyBinding implements ViewBinding {
  /**
   * The view passed to bind; getRoot returns it, and it is what a fragment would use as its
   * content view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDown;

  @NonNull
  public final TextView btnShare;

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
  public final View downloadLinkSplitLine;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  @NonNull
  public final TextView fileName;

  /**
   * A Fresco SimpleDraweeView, so a view with this id of another class makes bind throw a
   * ClassCastException.
   */
  @NonNull
  public final SimpleDraweeView icon;

  @NonNull
  public final LinearLayout layoutDownloadLink;

  @NonNull
  public final TextView mtime;

  @NonNull
  public final TextView size;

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

  /**
   * Private so that only bind, after finding every view, can create a binding; each field is set
   * once and never changes.
   */
  private FragmentPropertyBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDown,
      @NonNull TextView btnShare, @NonNull ImageView btnUp, @NonNull TextView contentAccessLink,
      @NonNull TextView contentDownloadLink, @NonNull TextView contentGroup,
      @NonNull TextView contentLocation, @NonNull TextView contentOwner,
      @NonNull View downloadLinkSplitLine, @NonNull LinearLayout fakeActionbar,
      @NonNull TextView fakeActionbarTitle, @NonNull TextView fileName,
      @NonNull SimpleDraweeView icon, @NonNull LinearLayout layoutDownloadLink,
      @NonNull TextView mtime, @NonNull TextView size, @NonNull TextView titleAccessLink,
      @NonNull TextView titleDownloadLink, @NonNull TextView titleGroup,
      @NonNull TextView titleLocation, @NonNull TextView titleOwner) {
    this.rootView = rootView;
    this.btnDown = btnDown;
    this.btnShare = btnShare;
    this.btnUp = btnUp;
    this.contentAccessLink = contentAccessLink;
    this.contentDownloadLink = contentDownloadLink;
    this.contentGroup = contentGroup;
    this.contentLocation = contentLocation;
    this.contentOwner = contentOwner;
    this.downloadLinkSplitLine = downloadLinkSplitLine;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.fileName = fileName;
    this.icon = icon;
    this.layoutDownloadLink = layoutDownloadLink;
    this.mtime = mtime;
    this.size = size;
    this.titleAccessLink = titleAccessLink;
    this.titleDownloadLink = titleDownloadLink;
    this.titleGroup = titleGroup;
    this.titleLocation = titleLocation;
    this.titleOwner = titleOwner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPropertyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPropertyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the view itself below, so that bind
    // receives the layout root rather than the parent. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_property, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPropertyBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so that after a break it names the view that was missing.
    int id;
    // A labeled block: any break skips the return and falls through to the throw, which avoids a
    // separate error path for each of the 21 child views.
    missingId: {
      id = R.id.btn_down;
      // findChildViewById is generic, so the result is cast to the declared type on assignment; a
      // view of the wrong class with this id throws a ClassCastException rather than returning
      // null.
      ImageView btnDown = ViewBindings.findChildViewById(rootView, id);
      if (btnDown == null) {
        // Stops at the first missing view, so if several are missing only the first in this order
        // is reported. For example, with btn_up absent, id still holds R.id.btn_up.
        break missingId;
      }

      id = R.id.btn_share;
      TextView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btn_up;
      ImageView btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.content_access_link;
      TextView contentAccessLink = ViewBindings.findChildViewById(rootView, id);
      if (contentAccessLink == null) {
        break missingId;
      }

      id = R.id.content_download_link;
      TextView contentDownloadLink = ViewBindings.findChildViewById(rootView, id);
      if (contentDownloadLink == null) {
        break missingId;
      }

      id = R.id.content_group;
      TextView contentGroup = ViewBindings.findChildViewById(rootView, id);
      if (contentGroup == null) {
        break missingId;
      }

      id = R.id.content_location;
      TextView contentLocation = ViewBindings.findChildViewById(rootView, id);
      if (contentLocation == null) {
        break missingId;
      }

      id = R.id.content_owner;
      TextView contentOwner = ViewBindings.findChildViewById(rootView, id);
      if (contentOwner == null) {
        break missingId;
      }

      id = R.id.download_link_split_line;
      // A plain View, so any view class with this id is accepted.
      View downloadLinkSplitLine = ViewBindings.findChildViewById(rootView, id);
      if (downloadLinkSplitLine == null) {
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
      SimpleDraweeView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.layout_download_link;
      LinearLayout layoutDownloadLink = ViewBindings.findChildViewById(rootView, id);
      if (layoutDownloadLink == null) {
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

      id = R.id.title_access_link;
      TextView titleAccessLink = ViewBindings.findChildViewById(rootView, id);
      if (titleAccessLink == null) {
        break missingId;
      }

      id = R.id.title_download_link;
      TextView titleDownloadLink = ViewBindings.findChildViewById(rootView, id);
      if (titleDownloadLink == null) {
        break missingId;
      }

      id = R.id.title_group;
      TextView titleGroup = ViewBindings.findChildViewById(rootView, id);
      if (titleGroup == null) {
        break missingId;
      }

      id = R.id.title_location;
      TextView titleLocation = ViewBindings.findChildViewById(rootView, id);
      if (titleLocation == null) {
        break missingId;
      }

      id = R.id.title_owner;
      TextView titleOwner = ViewBindings.findChildViewById(rootView, id);
      if (titleOwner == null) {
        break missingId;
      }

      // Casts the root to LinearLayout, so passing a root of another class fails here even when
      // every child was found.
      return new FragmentPropertyBinding((LinearLayout) rootView, btnDown, btnShare, btnUp,
          contentAccessLink, contentDownloadLink, contentGroup, contentLocation, contentOwner,
          downloadLinkSplitLine, fakeActionbar, fakeActionbarTitle, fileName, icon,
          layoutDownloadLink, mtime, size, titleAccessLink, titleDownloadLink, titleGroup,
          titleLocation, titleOwner);
    }
    // Gives the full resource name in the form package:type/entry, for example
    // com.zalvono.DSfile:id/btn_share.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, with id set to the view that could not be found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
