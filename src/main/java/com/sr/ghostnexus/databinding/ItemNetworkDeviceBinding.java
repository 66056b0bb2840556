/*
 * Holds typed references to five TextViews of the item_network_device layout under a LinearLayout
 * root: hostname, icon, IP address, status and response time. Both inflate overloads end in bind,
 * which resolves the ids in alphabetical order and stops at the first one absent, so a layout
 * missing several views reports only the earliest. Every field is set once in the private
 * constructor, which bind calls only after all lookups succeed.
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

public final class ItemNetworkDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceHostname;

  /**
   * Held as a TextView, not an ImageView, so callers fill it through TextView methods.
   */
  @NonNull
  public final TextView deviceIcon;

  @NonNull
  public final TextView deviceIp;

  @NonNull
  public final TextView deviceStatus;

  @NonNull
  public final TextView responseTime;

  private ItemNetworkDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView deviceHostname, @NonNull TextView deviceIcon, @NonNull TextView deviceIp,
      @NonNull TextView deviceStatus, @NonNull TextView responseTime) {
    this.rootView = rootView;
    this.deviceHostname = deviceHostname;
    this.deviceIcon = deviceIcon;
    this.deviceIp = deviceIp;
    this.deviceStatus = deviceStatus;
    this.responseTime = responseTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNetworkDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNetworkDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent only supplies layout params; attachment follows by hand so bind
    // gets the row root, and true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_network_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNetworkDeviceBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.deviceHostname;
      TextView deviceHostname = ViewBindings.findChildViewById(rootView, id);
      if (deviceHostname == null) {
        break missingId;
      }

      id = R.id.deviceIcon;
      TextView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.deviceIp;
      TextView deviceIp = ViewBindings.findChildViewById(rootView, id);
      if (deviceIp == null) {
        break missingId;
      }

      id = R.id.deviceStatus;
      // A view under this id that is not a TextView fails the cast on assignment with
      // ClassCastException before the null check.
      TextView deviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatus == null) {
        break missingId;
      }

      id = R.id.responseTime;
      TextView responseTime = ViewBindings.findChildViewById(rootView, id);
      if (responseTime == null) {
        break missingId;
      }

      // The row root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemNetworkDeviceBinding((LinearLayout) rootView, deviceHostname, deviceIcon,
          deviceIp, deviceStatus, responseTime);
    }
    // If deviceIp and responseTime are both absent, the message names only deviceIp's id, the
    // earlier lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
