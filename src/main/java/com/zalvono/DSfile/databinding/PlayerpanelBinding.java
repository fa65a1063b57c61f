/*
 * Holds typed references to the views of the playerpanel layout: a LinearLayout root holding two
 * text views, two image buttons, a progress bar and an icon. Both inflate overloads inflate the
 * layout detached and pass the root to bind. bind can also be called on a root inflated elsewhere.
 * bind resolves all six children once, so later code reads the public fields instead of repeating
 * id lookups.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class PlayerpanelBinding implements ViewBinding {
  /**
   * Private root, reachable only through getRoot, which is the view a caller adds to the screen.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView PlayerPanelDurationTextView;

  @NonNull
  public final ImageView PlayerPanelPlayButton;

  @NonNull
  public final ProgressBar PlayerPanelProgressBar;

  @NonNull
  public final TextView PlayerPanelSongTextView;

  @NonNull
  public final ImageView PlayerPanelStopButton;

  @NonNull
  public final ImageView notificationIcon;

  /**
   * Private constructor: the only instances come from bind, after every lookup has succeeded, so
   * no field is ever null.
   */
  private PlayerpanelBinding(@NonNull LinearLayout rootView,
      @NonNull TextView PlayerPanelDurationTextView, @NonNull ImageView PlayerPanelPlayButton,
      @NonNull ProgressBar PlayerPanelProgressBar, @NonNull TextView PlayerPanelSongTextView,
      @NonNull ImageView PlayerPanelStopButton, @NonNull ImageView notificationIcon) {
    this.rootView = rootView;
    this.PlayerPanelDurationTextView = PlayerPanelDurationTextView;
    this.PlayerPanelPlayButton = PlayerPanelPlayButton;
    this.PlayerPanelProgressBar = PlayerPanelProgressBar;
    this.PlayerPanelSongTextView = PlayerPanelSongTextView;
    this.PlayerPanelStopButton = PlayerPanelStopButton;
    this.notificationIcon = notificationIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to build layout params from, so the root's
   * own layout_ attributes are not applied and nothing is attached.
   */
  @NonNull
  public static PlayerpanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerpanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so parent only supplies layout params and
    // the addView below attaches at most once. With attachToParent true the parent must be
    // non-null, otherwise addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.playerpanel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerpanelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before searching, so a break leaves id holding the id of the first
    // view not found. The checks run in field order: if both the duration text and the stop button
    // are missing, the duration text is the one reported.
    missingId: {
      id = R.id.PlayerPanel_DurationTextView;
      // The generic result is cast to TextView on assignment, so a view with this id that is not a
      // TextView throws ClassCastException rather than breaking out.
      TextView PlayerPanelDurationTextView = ViewBindings.findChildViewById(rootView, id);
      if (PlayerPanelDurationTextView == null) {
        break missingId;
      }

      id = R.id.PlayerPanel_PlayButton;
      ImageView PlayerPanelPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (PlayerPanelPlayButton == null) {
        break missingId;
      }

      id = R.id.PlayerPanel_ProgressBar;
      ProgressBar PlayerPanelProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (PlayerPanelProgressBar == null) {
        break missingId;
      }

      id = R.id.PlayerPanel_SongTextView;
      TextView PlayerPanelSongTextView = ViewBindings.findChildViewById(rootView, id);
      if (PlayerPanelSongTextView == null) {
        break missingId;
      }

      id = R.id.PlayerPanel_StopButton;
      ImageView PlayerPanelStopButton = ViewBindings.findChildViewById(rootView, id);
      if (PlayerPanelStopButton == null) {
        break missingId;
      }

      id = R.id.notification_icon;
      ImageView notificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (notificationIcon == null) {
        break missingId;
      }

      // The root itself is cast, so a layout whose top-level view is not a LinearLayout fails here
      // with ClassCastException.
      return new PlayerpanelBinding((LinearLayout) rootView, PlayerPanelDurationTextView,
          PlayerPanelPlayButton, PlayerPanelProgressBar, PlayerPanelSongTextView,
          PlayerPanelStopButton, notificationIcon);
    }
    // Reached only by a break. The numeric id becomes its full resource name (package:type/entry),
    // so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
