/*
 * Gives typed access to four views of the item_device_info layout, whose root is a LinearLayout.
 * Both inflate overloads end in bind, which resolves infoContainer, infoLabel, infoValue and
 * sectionTitle in that order, stops at the first one absent and throws NullPointerException naming
 * its id; otherwise it builds the binding through the private constructor.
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

import com.sr.ghostnexus.R;

public final class ItemDeviceInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout found by id under the root and held apart from rootView, so the two can be
   * distinct containers.
   */
  @NonNull
  public final LinearLayout infoContainer;

  @NonNull
  public final TextView infoLabel;

  @NonNull
  public final TextView infoValue;

  @NonNull
  public final TextView sectionTitle;

  private ItemDeviceInfoBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout infoContainer, @NonNull TextView infoLabel,
      @NonNull TextView infoValue, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.infoContainer = infoContainer;
    this.infoLabel = infoLabel;
    this.infoValue = infoValue;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand after inflating so bind gets the item root, not parent;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_device_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceInfoBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.infoContainer;
      LinearLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.infoLabel;
      TextView infoLabel = ViewBindings.findChildViewById(rootView, id);
      if (infoLabel == null) {
        break missingId;
      }

      id = R.id.infoValue;
      TextView infoValue = ViewBindings.findChildViewById(rootView, id);
      if (infoValue == null) {
        break missingId;
      }

      id = R.id.sectionTitle;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all four children
      // were found.
      return new ItemDeviceInfoBinding((LinearLayout) rootView, infoContainer, infoLabel, infoValue,
          sectionTitle);
    }
    // If infoLabel and sectionTitle are both absent, only infoLabel's resource name is reported,
    // since it is looked up first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
