/*
 * Gives typed, non-null access to twelve views of the fragment_wifi_analyzer layout under a
 * NestedScrollView root, replacing id lookups and casts at the call site. Both inflate overloads
 * end in bind, which looks the ids up in a fixed order and throws on the first one absent, so a
 * built binding always holds every view. Each field is final and set once in the private
 * constructor, so a binding keeps the same views for its lifetime, and only bind creates one.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.sr.ghostnexus.R;
import com.sr.ghostnexus.view.WifiSpectrumView;

public final class FragmentWifiAnalyzerBinding implements ViewBinding {
  /**
   * The view handed to bind, kept at its concrete NestedScrollView type so getRoot needs no cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final MaterialButton band24;

  @NonNull
  public final MaterialButton band5;

  @NonNull
  public final MaterialButton band6;

  @NonNull
  public final TextView bandSummary;

  @NonNull
  public final MaterialButtonToggleGroup bandToggle;

  @NonNull
  public final TextView currentNetworkName;

  @NonNull
  public final TextView currentNetworkSecurity;

  @NonNull
  public final TextView currentNetworkStrength;

  @NonNull
  public final Button scanButton;

  /**
   * An app-defined view class; the layout must declare this id with that class or a subclass for
   * bind to succeed.
   */
  @NonNull
  public final WifiSpectrumView spectrumView;

  @NonNull
  public final RecyclerView wifiListRecycler;

  private FragmentWifiAnalyzerBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageButton backButton, @NonNull MaterialButton band24,
      @NonNull MaterialButton band5, @NonNull MaterialButton band6,
      @NonNull TextView bandSummary, @NonNull MaterialButtonToggleGroup bandToggle,
      @NonNull TextView currentNetworkName, @NonNull TextView currentNetworkSecurity,
      @NonNull TextView currentNetworkStrength, @NonNull Button scanButton,
      @NonNull WifiSpectrumView spectrumView, @NonNull RecyclerView wifiListRecycler) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.band24 = band24;
    this.band5 = band5;
    this.band6 = band6;
    this.bandSummary = bandSummary;
    this.bandToggle = bandToggle;
    this.currentNetworkName = currentNetworkName;
    this.currentNetworkSecurity = currentNetworkSecurity;
    this.currentNetworkStrength = currentNetworkStrength;
    this.scanButton = scanButton;
    this.spectrumView = spectrumView;
    this.wifiListRecycler = wifiListRecycler;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWifiAnalyzerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params, so a
    // container that later adds the root applies its own defaults.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWifiAnalyzerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent lets the root's layout attributes become layout params; attaching
    // is left false here and done below, so bind gets the inflated root and not parent.
    View root = inflater.inflate(R.layout.fragment_wifi_analyzer, parent, false);
    // attachToParent true requires a non-null parent, or addView is called on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWifiAnalyzerBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.backButton;
      // The lookup is generic, so the cast to ImageButton happens on assignment; a view of another
      // class under this id throws ClassCastException instead of reaching the null check.
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.band24;
      MaterialButton band24 = ViewBindings.findChildViewById(rootView, id);
      if (band24 == null) {
        break missingId;
      }

      id = R.id.band5;
      MaterialButton band5 = ViewBindings.findChildViewById(rootView, id);
      if (band5 == null) {
        break missingId;
      }

      id = R.id.band6;
      MaterialButton band6 = ViewBindings.findChildViewById(rootView, id);
      if (band6 == null) {
        break missingId;
      }

      id = R.id.bandSummary;
      TextView bandSummary = ViewBindings.findChildViewById(rootView, id);
      if (bandSummary == null) {
        break missingId;
      }

      id = R.id.bandToggle;
      MaterialButtonToggleGroup bandToggle = ViewBindings.findChildViewById(rootView, id);
      if (bandToggle == null) {
        break missingId;
      }

      id = R.id.currentNetworkName;
      TextView currentNetworkName = ViewBindings.findChildViewById(rootView, id);
      if (currentNetworkName == null) {
        break missingId;
      }

      id = R.id.currentNetworkSecurity;
      TextView currentNetworkSecurity = ViewBindings.findChildViewById(rootView, id);
      if (currentNetworkSecurity == null) {
        break missingId;
      }

      id = R.id.currentNetworkStrength;
      TextView currentNetworkStrength = ViewBindings.findChildViewById(rootView, id);
      if (currentNetworkStrength == null) {
        break missingId;
      }

      id = R.id.scanButton;
      Button scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.spectrumView;
      WifiSpectrumView spectrumView = ViewBindings.findChildViewById(rootView, id);
      if (spectrumView == null) {
        break missingId;
      }

      id = R.id.wifiListRecycler;
      RecyclerView wifiListRecycler = ViewBindings.findChildViewById(rootView, id);
      if (wifiListRecycler == null) {
        break missingId;
      }

      // The root itself must be a NestedScrollView, or this cast throws ClassCastException even
      // though every child was found.
      return new FragmentWifiAnalyzerBinding((NestedScrollView) rootView, backButton, band24, band5,
          band6, bandSummary, bandToggle, currentNetworkName, currentNetworkSecurity,
          currentNetworkStrength, scanButton, spectrumView, wifiListRecycler);
    }
    // The label and this local may share the name missingId because Java keeps labels and
    // variables apart. Since lookups stop early, if band5 and scanButton were both absent only
    // band5 is named, as a resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
