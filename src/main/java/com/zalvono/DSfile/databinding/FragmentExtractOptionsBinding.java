/*
 * Holds typed references to the views of the extract-options layout. These cover the destination
 * and language rows, the overwrite and skip radio choices, a password field and the nested
 * selection-mode include. Both inflate overloads hand the new root to bind. bind looks up thirteen
 * required children in a fixed order and throws a NullPointerException naming the first ID it
 * cannot find, so a layout that drops or renames a view fails at bind time.
 */
package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.DSfile.R;

public final class FragmentExtractOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView destFolderTitle;

  /**
   * extractOverwirte and extractSkipExist are looked up on their own, separately from the
   * extractSkipOption RadioGroup; bind does not check that they sit inside that group.
   */
  @NonNull
  public final RadioButton extractOverwirte;

  @NonNull
  public final RadioButton extractSkipExist;

  @NonNull
  public final RadioGroup extractSkipOption;

  @NonNull
  public final LinearLayout fakeActionbar;

  @NonNull
  public final TextView fakeActionbarTitle;

  @NonNull
  public final ImageView imageDestFolder;

  @NonNull
  public final ImageView imageLanguage;

  @NonNull
  public final TextView languageTitle;

  @NonNull
  public final EditText password;

  /**
   * This holds the binding of the included selection-mode layout, not a raw view.
   */
  @NonNull
  public final SelectModeBottomBinding selectionModeBottom;

  @NonNull
  public final TextView textViewDestFolderContent;

  @NonNull
  public final TextView textViewLanguageContent;

  /**
   * Private so that only bind, after finding every view, can create an instance; every field is
   * final.
   */
  private FragmentExtractOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView destFolderTitle, @NonNull RadioButton extractOverwirte,
      @NonNull RadioButton extractSkipExist, @NonNull RadioGroup extractSkipOption,
      @NonNull LinearLayout fakeActionbar, @NonNull TextView fakeActionbarTitle,
      @NonNull ImageView imageDestFolder, @NonNull ImageView imageLanguage,
      @NonNull TextView languageTitle, @NonNull EditText password,
      @NonNull SelectModeBottomBinding selectionModeBottom,
      @NonNull TextView textViewDestFolderContent, @NonNull TextView textViewLanguageContent) {
    this.rootView = rootView;
    this.destFolderTitle = destFolderTitle;
    this.extractOverwirte = extractOverwirte;
    this.extractSkipExist = extractSkipExist;
    this.extractSkipOption = extractSkipOption;
    this.fakeActionbar = fakeActionbar;
    this.fakeActionbarTitle = fakeActionbarTitle;
    this.imageDestFolder = imageDestFolder;
    this.imageLanguage = imageLanguage;
    this.languageTitle = languageTitle;
    this.password = password;
    this.selectionModeBottom = selectionModeBottom;
    this.textViewDestFolderContent = textViewDestFolderContent;
    this.textViewLanguageContent = textViewLanguageContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentExtractOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentExtractOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root itself; attaching happens only
    // through the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_extract_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExtractOptionsBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so that after a break it names the lookup that failed.
    int id;
    missingId: {
      id = R.id.dest_folder_title;
      // A null result from findChildViewById means no view below rootView carries this ID; the
      // break jumps straight to the error code.
      TextView destFolderTitle = ViewBindings.findChildViewById(rootView, id);
      if (destFolderTitle == null) {
        break missingId;
      }

      id = R.id.extract_overwirte;
      RadioButton extractOverwirte = ViewBindings.findChildViewById(rootView, id);
      if (extractOverwirte == null) {
        break missingId;
      }

      id = R.id.extract_skip_exist;
      RadioButton extractSkipExist = ViewBindings.findChildViewById(rootView, id);
      if (extractSkipExist == null) {
        break missingId;
      }

      id = R.id.extract_skip_option;
      RadioGroup extractSkipOption = ViewBindings.findChildViewById(rootView, id);
      if (extractSkipOption == null) {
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

      id = R.id.image_dest_folder;
      ImageView imageDestFolder = ViewBindings.findChildViewById(rootView, id);
      if (imageDestFolder == null) {
        break missingId;
      }

      id = R.id.image_language;
      ImageView imageLanguage = ViewBindings.findChildViewById(rootView, id);
      if (imageLanguage == null) {
        break missingId;
      }

      id = R.id.language_title;
      TextView languageTitle = ViewBindings.findChildViewById(rootView, id);
      if (languageTitle == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.selection_mode_bottom;
      // Found as a plain View because it is the root of an include; the nested bind then checks
      // that layout's own children.
      View selectionModeBottom = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeBottom == null) {
        break missingId;
      }
      // A view missing inside the include makes this call throw before the two remaining lookups
      // run.
      SelectModeBottomBinding binding_selectionModeBottom = SelectModeBottomBinding.bind(selectionModeBottom);

      id = R.id.textView_dest_folder_content;
      TextView textViewDestFolderContent = ViewBindings.findChildViewById(rootView, id);
      if (textViewDestFolderContent == null) {
        break missingId;
      }

      id = R.id.textView_language_content;
      TextView textViewLanguageContent = ViewBindings.findChildViewById(rootView, id);
      if (textViewLanguageContent == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new FragmentExtractOptionsBinding((LinearLayout) rootView, destFolderTitle,
          extractOverwirte, extractSkipExist, extractSkipOption, fakeActionbar, fakeActionbarTitle,
          imageDestFolder, imageLanguage, languageTitle, password, binding_selectionModeBottom,
          textViewDestFolderContent, textViewLanguageContent);
    }
    // Reports the resource name instead of the integer ID, for example package:id/password when
    // the password field is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
