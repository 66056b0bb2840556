/*
 * Holds typed references to five TextViews of the item_port_scan_result layout under a
 * LinearLayout root: port number, status, response time, service icon and service name. Both
 * inflate overloads end in bind, which resolves the ids in alphabetical order and throws
 * NullPointerException at the first one absent. A returned binding therefore has every field set,
 * and the fields never change after the private constructor.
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

public final class ItemPortScanResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView portNumber;

  @NonNull
  public final TextView portStatus;

  @NonNull
  public final TextView responseTime;

  /**
   * A TextView rather than an image view, so its content goes through TextView methods.
   */
  @NonNull
  public final TextView serviceIcon;

  @NonNull
  public final TextView serviceName;

  private ItemPortScanResultBinding(@NonNull LinearLayout rootView, @NonNull TextView portNumber,
      @NonNull TextView portStatus, @NonNull TextView responseTime,
      @NonNull TextView serviceIcon, @NonNull TextView serviceName) {
    this.rootView = rootView;
    this.portNumber = portNumber;
    this.portStatus = portStatus;
    this.responseTime = responseTime;
    this.serviceIcon = serviceIcon;
    this.serviceName = serviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPortScanResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPortScanResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent; attaching after inflation keeps the inflated
    // row, not parent, as what bind receives.
    View root = inflater.inflate(R.layout.item_port_scan_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPortScanResultBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.portNumber;
      // Each lookup casts on assignment, so a view of the wrong class under this id throws
      // ClassCastException rather than returning null.
      TextView portNumber = ViewBindings.findChildViewById(rootView, id);
      if (portNumber == null) {
        break missingId;
      }

      id = R.id.portStatus;
      TextView portStatus = ViewBindings.findChildViewById(rootView, id);
      if (portStatus == null) {
        break missingId;
      }

      id = R.id.responseTime;
      TextView responseTime = ViewBindings.findChildViewById(rootView, id);
      if (responseTime == null) {
        break missingId;
      }

      id = R.id.serviceIcon;
      TextView serviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (serviceIcon == null) {
        break missingId;
      }

      id = R.id.serviceName;
      TextView serviceName = ViewBindings.findChildViewById(rootView, id);
      if (serviceName == null) {
        break missingId;
      }

      // A root other than a LinearLayout throws ClassCastException here.
      return new ItemPortScanResultBinding((LinearLayout) rootView, portNumber, portStatus,
          responseTime, serviceIcon, serviceName);
    }
    // With portStatus and serviceName both absent, only portStatus is named, as it is checked
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
