/*
 * Gives typed access to the nine text views of the item_wifi_network layout, whose root is a
 * CardView. Both inflate methods inflate the layout and hand its root to bind, which can also be
 * called directly on a root inflated elsewhere. bind checks each child by id one after another and
 * either returns a binding with every field set or throws a NullPointerException naming the first
 * view it could not find.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sr.ghostnexus.R;

public final class ItemWifiNetworkBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView bssidInfo;

  @NonNull
  public final TextView channelInfo;

  @NonNull
  public final TextView connectedIndicator;

  @NonNull
  public final TextView frequencyInfo;

  @NonNull
  public final TextView networkSsid;

  @NonNull
  public final TextView securityIcon;

  @NonNull
  public final TextView securityType;

  @NonNull
  public final TextView signalQuality;

  @NonNull
  public final TextView signalStrength;

  private ItemWifiNetworkBinding(@NonNull CardView rootView, @NonNull TextView bssidInfo,
      @NonNull TextView channelInfo, @NonNull TextView connectedIndicator,
      @NonNull TextView frequencyInfo, @NonNull TextView networkSsid,
      @NonNull TextView securityIcon, @NonNull TextView securityType,
      @NonNull TextView signalQuality, @NonNull TextView signalStrength) {
    this.rootView = rootView;
    this.bssidInfo = bssidInfo;
    this.channelInfo = channelInfo;
    this.connectedIndicator = connectedIndicator;
    this.frequencyInfo = frequencyInfo;
    this.networkSsid = networkSsid;
    this.securityIcon = securityIcon;
    this.securityType = securityType;
    this.signalQuality = signalQuality;
    this.signalStrength = signalStrength;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWifiNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWifiNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so that root is the layout's own CardView rather than the parent.
    // Attaching is done below instead, so calling with attachToParent true and a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.item_wifi_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWifiNetworkBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is not found.
    int id;
    // Lookups run in alphabetical order of the ids, so the error names the earliest missing one in
    // that order. For example, if both channelInfo and securityType are absent, the block exits at
    // channelInfo and the message names only that id.
    missingId: {
      id = R.id.bssidInfo;
      TextView bssidInfo = ViewBindings.findChildViewById(rootView, id);
      if (bssidInfo == null) {
        break missingId;
      }

      id = R.id.channelInfo;
      TextView channelInfo = ViewBindings.findChildViewById(rootView, id);
      if (channelInfo == null) {
        break missingId;
      }

      id = R.id.connectedIndicator;
      TextView connectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (connectedIndicator == null) {
        break missingId;
      }

      id = R.id.frequencyInfo;
      TextView frequencyInfo = ViewBindings.findChildViewById(rootView, id);
      if (frequencyInfo == null) {
        break missingId;
      }

      id = R.id.networkSsid;
      TextView networkSsid = ViewBindings.findChildViewById(rootView, id);
      if (networkSsid == null) {
        break missingId;
      }

      id = R.id.securityIcon;
      TextView securityIcon = ViewBindings.findChildViewById(rootView, id);
      if (securityIcon == null) {
        break missingId;
      }

      id = R.id.securityType;
      TextView securityType = ViewBindings.findChildViewById(rootView, id);
      if (securityType == null) {
        break missingId;
      }

      id = R.id.signalQuality;
      TextView signalQuality = ViewBindings.findChildViewById(rootView, id);
      if (signalQuality == null) {
        break missingId;
      }

      id = R.id.signalStrength;
      TextView signalStrength = ViewBindings.findChildViewById(rootView, id);
      if (signalStrength == null) {
        break missingId;
      }

      // Reached only when all nine views were found. The cast throws a ClassCastException if the
      // root passed to bind is not a CardView.
      return new ItemWifiNetworkBinding((CardView) rootView, bssidInfo, channelInfo,
          connectedIndicator, frequencyInfo, networkSsid, securityIcon, securityType,
          signalQuality, signalStrength);
    }
    // id still holds the value of the lookup that failed, and getResourceName turns it into a
    // readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
