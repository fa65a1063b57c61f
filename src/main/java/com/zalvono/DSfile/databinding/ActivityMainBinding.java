/*
 * Binds the activity_main layout, whose root is a HackyDrawerLayout. bind looks up two frame
 * layouts, a linear layout and an included toolbar divider by id, and wraps the divider in its own
 * ToolbarDividerBinding. It throws with the name of the first missing id. drawerLayout and the
 * root are the same object.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.widget.HackyDrawerLayout;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final HackyDrawerLayout rootView;

  /**
   * The field name keeps the capital letter from the Main_container id.
   */
  @NonNull
  public final FrameLayout MainContainer;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final HackyDrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final ToolbarDividerBinding toolbarDivider;

  private ActivityMainBinding(@NonNull HackyDrawerLayout rootView,
      @NonNull FrameLayout MainContainer, @NonNull FrameLayout contentFrame,
      @NonNull HackyDrawerLayout drawerLayout, @NonNull LinearLayout mainContent,
      @NonNull ToolbarDividerBinding toolbarDivider) {
    this.rootView = rootView;
    this.MainContainer = MainContainer;
    this.contentFrame = contentFrame;
    this.drawerLayout = drawerLayout;
    this.mainContent = mainContent;
    this.toolbarDivider = toolbarDivider;
  }

  @Override
  @NonNull
  public HackyDrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only supplies layout params; addView then needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.Main_container;
      FrameLayout MainContainer = ViewBindings.findChildViewById(rootView, id);
      if (MainContainer == null) {
        break missingId;
      }

      id = R.id.content_frame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // No lookup: the drawer layout is the root itself, so it cannot be missing, and id is left
      // unchanged.
      HackyDrawerLayout drawerLayout = (HackyDrawerLayout) rootView;

      id = R.id.main_content;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.toolbar_divider;
      // The divider is the root of an included layout, so it is found as a plain View and typed
      // only afterwards.
      View toolbarDivider = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDivider == null) {
        break missingId;
      }
      // The wrapping happens only after the null check above, so a missing divider is reported
      // here as toolbar_divider.
      ToolbarDividerBinding binding_toolbarDivider = ToolbarDividerBinding.bind(toolbarDivider);

      return new ActivityMainBinding((HackyDrawerLayout) rootView, MainContainer, contentFrame,
          drawerLayout, mainContent, binding_toolbarDivider);
    }
    // id names the last lookup attempted, which is the one that came back null; for example, a
    // missing main_content leaves its id here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
