/*
 * Binds lib_webview_layout, a LinearLayout root holding one WebView found by the webview_content
 * id. Callers inflate or bind and then reach the WebView through webviewContent. The binding does
 * no WebView setup of its own.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class LibWebviewLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView webviewContent;

  private LibWebviewLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull WebView webviewContent) {
    this.rootView = rootView;
    this.webviewContent = webviewContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LibWebviewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LibWebviewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is built detached and attached by hand only when asked, so attachToParent set to
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.lib_webview_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LibWebviewLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    // The block has one exit by break, taken only when the WebView is missing, and in that case id
    // is R.id.webview_content.
    missingId: {
      id = R.id.webview_content;
      WebView webviewContent = ViewBindings.findChildViewById(rootView, id);
      if (webviewContent == null) {
        break missingId;
      }

      return new LibWebviewLayoutBinding((LinearLayout) rootView, webviewContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
