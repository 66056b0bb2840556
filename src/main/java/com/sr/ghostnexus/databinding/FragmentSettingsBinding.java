/*
 * Binds a settings layout whose root is a LinearLayout, holding a switch and a title. It looks
 * both up in order and fails with the first missing id, the same way the other binding does.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sr.ghostnexus.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchMaterial backgroundServiceSwitch;

  @NonNull
  public final TextView settingsTitle;

  /**
   * Private, so bind is the only source of instances, and both view fields are always non-null.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchMaterial backgroundServiceSwitch, @NonNull TextView settingsTitle) {
    this.rootView = rootView;
    this.backgroundServiceSwitch = backgroundServiceSwitch;
    this.settingsTitle = settingsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only used for layout parameters here. Attaching happens in the next step, and
    // only when it is asked for.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, or the cast in the return fails after both lookups succeed.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.backgroundServiceSwitch;
      SwitchMaterial backgroundServiceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (backgroundServiceSwitch == null) {
        break missingId;
      }

      id = R.id.settingsTitle;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      // Reached only when both the switch and the title were found.
      return new FragmentSettingsBinding((LinearLayout) rootView, backgroundServiceSwitch,
          settingsTitle);
    }
    // For example, if settingsTitle is absent, the message ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
