/*
 * Binds the views of the fragment_vpn layout, whose root is a NestedScrollView, to typed final
 * fields so callers can reach each switch, button, text and list directly. Either inflate overload
 * inflates the layout and passes its root to bind. bind looks up every expected child id in a
 * fixed order and hands the results to the private constructor. If any lookup returns null, bind
 * throws a NullPointerException naming that view's resource, so no instance ever exists with a
 * null field. The object holds no state beyond these view references.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sr.ghostnexus.R;
import com.sr.ghostnexus.view.VpnTrafficChartView;

/**
 * Each instance is tied to the one hierarchy it was bound to; because every field is final, a new
 * inflation produces a new instance rather than updating this one.
 */
public final class FragmentVpnBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot with its concrete type; bind obtains it by casting
   * the View it receives, so the layout's top element must stay a NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Like every public field below, this is set once by the constructor and never reassigned; bind
   * calls the constructor only after checking each lookup for null, so the NonNull marks hold for
   * any instance.
   */
  @NonNull
  public final SwitchMaterial autoConnectSwitch;

  @NonNull
  public final SwitchMaterial autoReconnectSwitch;

  @NonNull
  public final VpnTrafficChartView bandwidthChart;

  @NonNull
  public final TextView bandwidthRateText;

  @NonNull
  public final TextView blockerNote;

  @NonNull
  public final LinearLayout blockerProviderRow;

  @NonNull
  public final TextView blockerProviderValue;

  @NonNull
  public final SwitchMaterial blockerSwitch;

  @NonNull
  public final MaterialButton clearTunnelsButton;

  @NonNull
  public final TextInputEditText customDnsInput;

  @NonNull
  public final TextInputLayout customDnsLayout;

  @NonNull
  public final SwitchMaterial customDnsSwitch;

  @NonNull
  public final MaterialButton disconnectButton;

  @NonNull
  public final MaterialButton fastConnectButton;

  @NonNull
  public final MaterialButton importConfigButton;

  @NonNull
  public final TextView killSwitchStatus;

  @NonNull
  public final SwitchMaterial killSwitchToggle;

  @NonNull
  public final TextView latencyStatusText;

  @NonNull
  public final MaterialButton openPrivateDnsButton;

  @NonNull
  public final MaterialButton openVpnSettingsButton;

  @NonNull
  public final LinearLayout shuffleIntervalRow;

  @NonNull
  public final TextView shuffleIntervalValue;

  @NonNull
  public final TextView shuffleNote;

  @NonNull
  public final SwitchMaterial shuffleToggle;

  @NonNull
  public final MaterialButton shuffleWarningButton;

  @NonNull
  public final LinearLayout shuffleWarningContainer;

  @NonNull
  public final TextView shuffleWarningText;

  @NonNull
  public final TextView totalTrafficText;

  @NonNull
  public final RecyclerView tunnelRecycler;

  @NonNull
  public final TextView vpnSecurityTitle;

  @NonNull
  public final MaterialCardView vpnStatusCard;

  @NonNull
  public final TextView vpnSubtitle;

  @NonNull
  public final TextView vpnTitle;

  @NonNull
  public final LinearLayout vpnWarningsContainer;

  @NonNull
  public final TextView vpnWarningsText;

  @NonNull
  public final TextView vpnWarningsTitle;

  @NonNull
  public final MaterialButton workProfileHelpButton;

  /**
   * Private, so bind is the only way to build one. Parameters follow the field order, which is
   * alphabetical by id. Many parameters share a type (TextView, MaterialButton, SwitchMaterial),
   * so two swapped arguments in bind's call would still compile but wire the wrong views. Adding a
   * view therefore means a field, a parameter, an assignment and a lookup step, all kept in
   * matching positions.
   */
  private FragmentVpnBinding(@NonNull NestedScrollView rootView,
      @NonNull SwitchMaterial autoConnectSwitch, @NonNull SwitchMaterial autoReconnectSwitch,
      @NonNull VpnTrafficChartView bandwidthChart, @NonNull TextView bandwidthRateText,
      @NonNull TextView blockerNote, @NonNull LinearLayout blockerProviderRow,
      @NonNull TextView blockerProviderValue, @NonNull SwitchMaterial blockerSwitch,
      @NonNull MaterialButton clearTunnelsButton, @NonNull TextInputEditText customDnsInput,
      @NonNull TextInputLayout customDnsLayout, @NonNull SwitchMaterial customDnsSwitch,
      @NonNull MaterialButton disconnectButton, @NonNull MaterialButton fastConnectButton,
      @NonNull MaterialButton importConfigButton, @NonNull TextView killSwitchStatus,
      @NonNull SwitchMaterial killSwitchToggle, @NonNull TextView latencyStatusText,
      @NonNull MaterialButton openPrivateDnsButton, @NonNull MaterialButton openVpnSettingsButton,
      @NonNull LinearLayout shuffleIntervalRow, @NonNull TextView shuffleIntervalValue,
      @NonNull TextView shuffleNote, @NonNull SwitchMaterial shuffleToggle,
      @NonNull MaterialButton shuffleWarningButton, @NonNull LinearLayout shuffleWarningContainer,
      @NonNull TextView shuffleWarningText, @NonNull TextView totalTrafficText,
      @NonNull RecyclerView tunnelRecycler, @NonNull TextView vpnSecurityTitle,
      @NonNull MaterialCardView vpnStatusCard, @NonNull TextView vpnSubtitle,
      @NonNull TextView vpnTitle, @NonNull LinearLayout vpnWarningsContainer,
      @NonNull TextView vpnWarningsText, @NonNull TextView vpnWarningsTitle,
      @NonNull MaterialButton workProfileHelpButton) {
    // Plain assignments with no checks; the null checks have already happened in bind.
    this.rootView = rootView;
    this.autoConnectSwitch = autoConnectSwitch;
    this.autoReconnectSwitch = autoReconnectSwitch;
    this.bandwidthChart = bandwidthChart;
    this.bandwidthRateText = bandwidthRateText;
    this.blockerNote = blockerNote;
    this.blockerProviderRow = blockerProviderRow;
    this.blockerProviderValue = blockerProviderValue;
    this.blockerSwitch = blockerSwitch;
    this.clearTunnelsButton = clearTunnelsButton;
    this.customDnsInput = customDnsInput;
    this.customDnsLayout = customDnsLayout;
    this.customDnsSwitch = customDnsSwitch;
    this.disconnectButton = disconnectButton;
    this.fastConnectButton = fastConnectButton;
    this.importConfigButton = importConfigButton;
    this.killSwitchStatus = killSwitchStatus;
    this.killSwitchToggle = killSwitchToggle;
    this.latencyStatusText = latencyStatusText;
    this.openPrivateDnsButton = openPrivateDnsButton;
    this.openVpnSettingsButton = openVpnSettingsButton;
    this.shuffleIntervalRow = shuffleIntervalRow;
    this.shuffleIntervalValue = shuffleIntervalValue;
    this.shuffleNote = shuffleNote;
    this.shuffleToggle = shuffleToggle;
    this.shuffleWarningButton = shuffleWarningButton;
    this.shuffleWarningContainer = shuffleWarningContainer;
    this.shuffleWarningText = shuffleWarningText;
    this.totalTrafficText = totalTrafficText;
    this.tunnelRecycler = tunnelRecycler;
    this.vpnSecurityTitle = vpnSecurityTitle;
    this.vpnStatusCard = vpnStatusCard;
    this.vpnSubtitle = vpnSubtitle;
    this.vpnTitle = vpnTitle;
    this.vpnWarningsContainer = vpnWarningsContainer;
    this.vpnWarningsText = vpnWarningsText;
    this.vpnWarningsTitle = vpnWarningsTitle;
    this.workProfileHelpButton = workProfileHelpButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the same NestedScrollView that bind received, the top of the hierarchy that contains
    // every child field.
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's own layout attributes are not applied against any
   * container; use the three-argument form when the parent is known.
   */
  @NonNull
  public static FragmentVpnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null whenever attachToParent is true, because it is
   * dereferenced to add the view.
   */
  @NonNull
  public static FragmentVpnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because with true LayoutInflater returns the parent rather
    // than the new root, and bind needs the root; a non-null parent still supplies layout params
    // for the root.
    View root = inflater.inflate(R.layout.fragment_vpn, parent, false);
    if (attachToParent) {
      // Attachment happens before bind runs, so if a view is missing the root is already inside
      // the parent when the exception is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated hierarchy, not only one from inflate; the root must be a
   * NestedScrollView that contains every listed id, or this method throws.
   */
  @NonNull
  public static FragmentVpnBinding bind(@NonNull View rootView) {
    // Stops at the first missing view so its id can be reported.
    int id;
    // id is reassigned before each lookup, so at any break it holds the id of the view that was
    // absent. Example: if autoConnectSwitch through blockerProviderRow are found but blockerNote
    // is not, id equals R.id.blockerNote, the later ids are never looked up, and the message names
    // blockerNote.
    missingId: {
      id = R.id.autoConnectSwitch;
      // findChildViewById is generic, so its result is cast to the declared local type at this
      // assignment; if the layout puts a different view class under this id, this line fails with
      // ClassCastException rather than the missing-view message.
      SwitchMaterial autoConnectSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoConnectSwitch == null) {
        break missingId;
      }

      id = R.id.autoReconnectSwitch;
      SwitchMaterial autoReconnectSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoReconnectSwitch == null) {
        break missingId;
      }

      id = R.id.bandwidthChart;
      // The layout element for this id must be a VpnTrafficChartView or a subclass of it for this
      // assignment to succeed.
      VpnTrafficChartView bandwidthChart = ViewBindings.findChildViewById(rootView, id);
      if (bandwidthChart == null) {
        break missingId;
      }

      id = R.id.bandwidthRateText;
      TextView bandwidthRateText = ViewBindings.findChildViewById(rootView, id);
      if (bandwidthRateText == null) {
        break missingId;
      }

      id = R.id.blockerNote;
      TextView blockerNote = ViewBindings.findChildViewById(rootView, id);
      if (blockerNote == null) {
        break missingId;
      }

      id = R.id.blockerProviderRow;
      LinearLayout blockerProviderRow = ViewBindings.findChildViewById(rootView, id);
      if (blockerProviderRow == null) {
        break missingId;
      }

      id = R.id.blockerProviderValue;
      TextView blockerProviderValue = ViewBindings.findChildViewById(rootView, id);
      if (blockerProviderValue == null) {
        break missingId;
      }

      id = R.id.blockerSwitch;
      SwitchMaterial blockerSwitch = ViewBindings.findChildViewById(rootView, id);
      if (blockerSwitch == null) {
        break missingId;
      }

      id = R.id.clearTunnelsButton;
      MaterialButton clearTunnelsButton = ViewBindings.findChildViewById(rootView, id);
      if (clearTunnelsButton == null) {
        break missingId;
      }

      id = R.id.customDnsInput;
      TextInputEditText customDnsInput = ViewBindings.findChildViewById(rootView, id);
      if (customDnsInput == null) {
        break missingId;
      }

      id = R.id.customDnsLayout;
      TextInputLayout customDnsLayout = ViewBindings.findChildViewById(rootView, id);
      if (customDnsLayout == null) {
        break missingId;
      }

      id = R.id.customDnsSwitch;
      SwitchMaterial customDnsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (customDnsSwitch == null) {
        break missingId;
      }

      id = R.id.disconnectButton;
      MaterialButton disconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (disconnectButton == null) {
        break missingId;
      }

      id = R.id.fastConnectButton;
      MaterialButton fastConnectButton = ViewBindings.findChildViewById(rootView, id);
      if (fastConnectButton == null) {
        break missingId;
      }

      id = R.id.importConfigButton;
      MaterialButton importConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (importConfigButton == null) {
        break missingId;
      }

      id = R.id.killSwitchStatus;
      TextView killSwitchStatus = ViewBindings.findChildViewById(rootView, id);
      if (killSwitchStatus == null) {
        break missingId;
      }

      id = R.id.killSwitchToggle;
      SwitchMaterial killSwitchToggle = ViewBindings.findChildViewById(rootView, id);
      if (killSwitchToggle == null) {
        break missingId;
      }

      id = R.id.latencyStatusText;
      TextView latencyStatusText = ViewBindings.findChildViewById(rootView, id);
      if (latencyStatusText == null) {
        break missingId;
      }

      id = R.id.openPrivateDnsButton;
      MaterialButton openPrivateDnsButton = ViewBindings.findChildViewById(rootView, id);
      if (openPrivateDnsButton == null) {
        break missingId;
      }

      id = R.id.openVpnSettingsButton;
      MaterialButton openVpnSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openVpnSettingsButton == null) {
        break missingId;
      }

      id = R.id.shuffleIntervalRow;
      LinearLayout shuffleIntervalRow = ViewBindings.findChildViewById(rootView, id);
      if (shuffleIntervalRow == null) {
        break missingId;
      }

      id = R.id.shuffleIntervalValue;
      TextView shuffleIntervalValue = ViewBindings.findChildViewById(rootView, id);
      if (shuffleIntervalValue == null) {
        break missingId;
      }

      id = R.id.shuffleNote;
      TextView shuffleNote = ViewBindings.findChildViewById(rootView, id);
      if (shuffleNote == null) {
        break missingId;
      }

      id = R.id.shuffleToggle;
      SwitchMaterial shuffleToggle = ViewBindings.findChildViewById(rootView, id);
      if (shuffleToggle == null) {
        break missingId;
      }

      id = R.id.shuffleWarningButton;
      MaterialButton shuffleWarningButton = ViewBindings.findChildViewById(rootView, id);
      if (shuffleWarningButton == null) {
        break missingId;
      }

      id = R.id.shuffleWarningContainer;
      LinearLayout shuffleWarningContainer = ViewBindings.findChildViewById(rootView, id);
      if (shuffleWarningContainer == null) {
        break missingId;
      }

      id = R.id.shuffleWarningText;
      TextView shuffleWarningText = ViewBindings.findChildViewById(rootView, id);
      if (shuffleWarningText == null) {
        break missingId;
      }

      id = R.id.totalTrafficText;
      TextView totalTrafficText = ViewBindings.findChildViewById(rootView, id);
      if (totalTrafficText == null) {
        break missingId;
      }

      id = R.id.tunnelRecycler;
      // Only the reference is captured; this class sets no adapter or layout manager on it.
      RecyclerView tunnelRecycler = ViewBindings.findChildViewById(rootView, id);
      if (tunnelRecycler == null) {
        break missingId;
      }

      id = R.id.vpnSecurityTitle;
      TextView vpnSecurityTitle = ViewBindings.findChildViewById(rootView, id);
      if (vpnSecurityTitle == null) {
        break missingId;
      }

      id = R.id.vpnStatusCard;
      MaterialCardView vpnStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (vpnStatusCard == null) {
        break missingId;
      }

      id = R.id.vpnSubtitle;
      TextView vpnSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (vpnSubtitle == null) {
        break missingId;
      }

      id = R.id.vpnTitle;
      TextView vpnTitle = ViewBindings.findChildViewById(rootView, id);
      if (vpnTitle == null) {
        break missingId;
      }

      id = R.id.vpnWarningsContainer;
      LinearLayout vpnWarningsContainer = ViewBindings.findChildViewById(rootView, id);
      if (vpnWarningsContainer == null) {
        break missingId;
      }

      id = R.id.vpnWarningsText;
      TextView vpnWarningsText = ViewBindings.findChildViewById(rootView, id);
      if (vpnWarningsText == null) {
        break missingId;
      }

      id = R.id.vpnWarningsTitle;
      TextView vpnWarningsTitle = ViewBindings.findChildViewById(rootView, id);
      if (vpnWarningsTitle == null) {
        break missingId;
      }

      id = R.id.workProfileHelpButton;
      MaterialButton workProfileHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (workProfileHelpButton == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast assumes the root is a NestedScrollView
      // and throws ClassCastException otherwise, after all lookups have already run.
      return new FragmentVpnBinding((NestedScrollView) rootView, autoConnectSwitch,
          autoReconnectSwitch, bandwidthChart, bandwidthRateText, blockerNote, blockerProviderRow,
          blockerProviderValue, blockerSwitch, clearTunnelsButton, customDnsInput, customDnsLayout,
          customDnsSwitch, disconnectButton, fastConnectButton, importConfigButton, killSwitchStatus,
          killSwitchToggle, latencyStatusText, openPrivateDnsButton, openVpnSettingsButton,
          shuffleIntervalRow, shuffleIntervalValue, shuffleNote, shuffleToggle, shuffleWarningButton,
          shuffleWarningContainer, shuffleWarningText, totalTrafficText, tunnelRecycler,
          vpnSecurityTitle, vpnStatusCard, vpnSubtitle, vpnTitle, vpnWarningsContainer,
          vpnWarningsText, vpnWarningsTitle, workProfileHelpButton);
    }
    // getResourceName returns the full package:type/entry name for id, so the message points to
    // the exact layout id that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is returned on this path and the constructor never runs, so a caller that catches
    // this gets no partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
