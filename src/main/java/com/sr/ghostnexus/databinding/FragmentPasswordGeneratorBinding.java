/*
 * Gives typed access to the twelve views of the password generator screen: buttons, four include
 * checkboxes, an exclude checkbox, a Material length slider and three text views. Either inflate
 * overload inflates fragment_password_generator and routes the root through bind, which is also
 * callable on its own for a view already inflated. bind looks up every view before building the
 * binding, so a returned instance never has a null field. If any view is absent, construction is
 * abandoned and an exception names the first one missing.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.sr.ghostnexus.R;

public final class FragmentPasswordGeneratorBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final Button copyButton;

  @NonNull
  public final CheckBox excludeSimilar;

  @NonNull
  public final Button generateButton;

  @NonNull
  public final TextView generatedPassword;

  @NonNull
  public final CheckBox includeLowercase;

  @NonNull
  public final CheckBox includeNumbers;

  @NonNull
  public final CheckBox includeSymbols;

  @NonNull
  public final CheckBox includeUppercase;

  /**
   * This is the Material Components Slider rather than a framework SeekBar, so its value and
   * change listeners follow that library's API.
   */
  @NonNull
  public final Slider lengthSlider;

  @NonNull
  public final TextView lengthValue;

  @NonNull
  public final TextView strengthIndicator;

  private FragmentPasswordGeneratorBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton backButton, @NonNull Button copyButton,
      @NonNull CheckBox excludeSimilar, @NonNull Button generateButton,
      @NonNull TextView generatedPassword, @NonNull CheckBox includeLowercase,
      @NonNull CheckBox includeNumbers, @NonNull CheckBox includeSymbols,
      @NonNull CheckBox includeUppercase, @NonNull Slider lengthSlider,
      @NonNull TextView lengthValue, @NonNull TextView strengthIndicator) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.copyButton = copyButton;
    this.excludeSimilar = excludeSimilar;
    this.generateButton = generateButton;
    this.generatedPassword = generatedPassword;
    this.includeLowercase = includeLowercase;
    this.includeNumbers = includeNumbers;
    this.includeSymbols = includeSymbols;
    this.includeUppercase = includeUppercase;
    this.lengthSlider = lengthSlider;
    this.lengthValue = lengthValue;
    this.strengthIndicator = strengthIndicator;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPasswordGeneratorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating against no parent means the root's layout attributes are not resolved for any
    // container and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPasswordGeneratorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag is deliberate: attaching inside LayoutInflater would make it return the
    // parent, and bind would then search the wrong view. Attaching is done separately so the
    // returned root is always this layout's top view.
    View root = inflater.inflate(R.layout.fragment_password_generator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPasswordGeneratorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that was not found.
    int id;
    missingId: {
      // All twelve ids are checked in alphabetical order of their names, with id updated before
      // each lookup. If both copyButton and lengthValue were absent, only copyButton would be
      // reported, because the first break ends the block.
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.copyButton;
      Button copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.excludeSimilar;
      CheckBox excludeSimilar = ViewBindings.findChildViewById(rootView, id);
      if (excludeSimilar == null) {
        break missingId;
      }

      id = R.id.generateButton;
      Button generateButton = ViewBindings.findChildViewById(rootView, id);
      if (generateButton == null) {
        break missingId;
      }

      id = R.id.generatedPassword;
      TextView generatedPassword = ViewBindings.findChildViewById(rootView, id);
      if (generatedPassword == null) {
        break missingId;
      }

      id = R.id.includeLowercase;
      CheckBox includeLowercase = ViewBindings.findChildViewById(rootView, id);
      if (includeLowercase == null) {
        break missingId;
      }

      id = R.id.includeNumbers;
      CheckBox includeNumbers = ViewBindings.findChildViewById(rootView, id);
      if (includeNumbers == null) {
        break missingId;
      }

      id = R.id.includeSymbols;
      CheckBox includeSymbols = ViewBindings.findChildViewById(rootView, id);
      if (includeSymbols == null) {
        break missingId;
      }

      id = R.id.includeUppercase;
      CheckBox includeUppercase = ViewBindings.findChildViewById(rootView, id);
      if (includeUppercase == null) {
        break missingId;
      }

      id = R.id.lengthSlider;
      Slider lengthSlider = ViewBindings.findChildViewById(rootView, id);
      if (lengthSlider == null) {
        break missingId;
      }

      id = R.id.lengthValue;
      TextView lengthValue = ViewBindings.findChildViewById(rootView, id);
      if (lengthValue == null) {
        break missingId;
      }

      id = R.id.strengthIndicator;
      TextView strengthIndicator = ViewBindings.findChildViewById(rootView, id);
      if (strengthIndicator == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded. The cast throws ClassCastException if
      // rootView is not a ScrollView, for example when bind is handed a child view instead of the
      // layout root.
      return new FragmentPasswordGeneratorBinding((ScrollView) rootView, backButton, copyButton,
          excludeSimilar, generateButton, generatedPassword, includeLowercase, includeNumbers,
          includeSymbols, includeUppercase, lengthSlider, lengthValue, strengthIndicator);
    }
    // Converts the last id assigned, which is the one that failed, into its resource name for the
    // error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
