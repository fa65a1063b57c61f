/*
 * Binds the fragment_share_links_share layout: inflate loads it and passes the root to bind. bind
 * checks four children by ID and stops with a NullPointerException naming the first one that is
 * absent. The selection_mode_bottom child is wrapped in its own SelectModeBottomBinding, while the
 * title bar views and the share_links EditText are kept as views.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class FragmentShareLinksShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  /**
   * A nested binding rather than a View, so the included layout's children are reached through it.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final EditText shareLinks;

  private FragmentShareLinksShareBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fakeActionbar, @NonNull TextView fakeActionbarTitle,
      @NonNull SelectModeBottomBinding selectionModeBottom, @NonNull EditText shareLinks) {
    this.rootView = rootView;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.selectionModeBottom = selectionModeBottom;
    this.shareLinks = shareLinks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShareLinksShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShareLinksShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root, not the parent; a true
    // attachToParent then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_share_links_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShareLinksShareBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out of the block to the shared error below.
    int id;
    missingId: {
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

      id = R.id.selection_mode_bottom;
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      // The nested binding is built before share_links is checked, so it runs even when that later
      // lookup fails and bind throws.
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      id = R.id.share_links;
      EditText shareLinks = ViewBindings.findChildViewById(rootView, id);
      if (shareLinks == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; the cast requires the layout root to be a
      // LinearLayout.
      return new FragmentShareLinksShareBinding((LinearLayout) rootView, fakeActionbar,
          fakeActionbarTitle, binding_selectionModeBottom, shareLinks);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
