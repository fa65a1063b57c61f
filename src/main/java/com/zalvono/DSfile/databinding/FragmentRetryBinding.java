/*
 * Binds the retry layout: inflate builds a FrameLayout-rooted tree, and bind resolves its single
 * required TextView, throwing a NullPointerException named after retry_text if that view is
 * absent.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class FragmentRetryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView retryText;

  private FragmentRetryBinding(@NonNull FrameLayout rootView, @NonNull TextView retryText) {
    this.rootView = rootView;
    this.retryText = retryText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRetryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRetryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added to parent only when attachToParent is true, which
    // then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_retry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRetryBinding bind(@NonNull View rootView) {
    // Records the id being looked up, so a missing child can be reported by resource name.
    int id;
    missingId: {
      id = R.id.retry_text;
      TextView retryText = ViewBindings.findChildViewById(rootView, R.id.retry_text);
      if (retryText == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a FrameLayout, matching the type getRoot
      // returns.
      return new FragmentRetryBinding((FrameLayout) rootView, retryText);
    }
    // Reachable only when retry_text was not found, since it is the sole lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
