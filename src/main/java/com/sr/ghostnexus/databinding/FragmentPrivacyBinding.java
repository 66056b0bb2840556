/*
 * Wraps an inflated privacy layout in one object whose fields point straight at its child views,
 * so a screen can reach them without looking each one up. The inflate methods build the view tree
 * from the layout and then pass its root to bind. bind looks up every child by id in a fixed
 * order, and it builds the object only when all of them are found. If any lookup fails, bind
 * throws an exception naming the first missing id, so no instance ever holds a null view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sr.ghostnexus.R;

public final class FragmentPrivacyBinding implements ViewBinding {
  /**
   * Root of the tree. It is typed as NestedScrollView because bind casts the passed root to that
   * type, so getRoot can return it without a further cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Like every public field here, this is final and set once in the constructor, and bind
   * guarantees it is non-null.
   */
  @NonNull
  public final LinearLayout accessibilityListContainer;

  /**
   * The TextViews from here through checkWifiScanning are each found by the id of the same name,
   * in the order they are declared.
   */
  @NonNull
  public final TextView checkAccessibilityServices;

  @NonNull
  public final TextView checkAdbNetwork;

  @NonNull
  public final TextView checkAutoTime;

  @NonNull
  public final TextView checkBiometric;

  @NonNull
  public final TextView checkBluetooth;

  @NonNull
  public final TextView checkDebuggerAttached;

  @NonNull
  public final TextView checkDeveloperOptions;

  @NonNull
  public final TextView checkDeviceSecure;

  @NonNull
  public final TextView checkLocationServices;

  @NonNull
  public final TextView checkMockLocationApp;

  @NonNull
  public final TextView checkNfc;

  @NonNull
  public final TextView checkNotificationListeners;

  @NonNull
  public final TextView checkOverlayRisk;

  @NonNull
  public final TextView checkPrivateDns;

  @NonNull
  public final TextView checkRootRisk;

  @NonNull
  public final TextView checkScreenTimeout;

  @NonNull
  public final TextView checkSecurityPatch;

  @NonNull
  public final TextView checkSelinux;

  @NonNull
  public final TextView checkUnknownApps;

  @NonNull
  public final TextView checkUsbDebugging;

  @NonNull
  public final TextView checkVpnConnected;

  @NonNull
  public final TextView checkWifiScanning;

  /**
   * This is the second LinearLayout looked up, after accessibilityListContainer and the TextViews
   * declared above it.
   */
  @NonNull
  public final LinearLayout notificationListContainer;

  /**
   * MaterialButton fields. Callers attach their own listeners, since this class sets none.
   */
  @NonNull
  public final MaterialButton openDeveloperSettingsButton;

  @NonNull
  public final MaterialButton openLocationSettingsButton;

  @NonNull
  public final MaterialButton openNetworkSettingsButton;

  @NonNull
  public final MaterialButton openPrivacySettingsButton;

  @NonNull
  public final MaterialButton openSecuritySettingsButton;

  @NonNull
  public final MaterialButton openVpnSettingsButton;

  /**
   * These three TextViews come last among the lines of text, and they are checked just before
   * refreshPrivacyChecksButton.
   */
  @NonNull
  public final TextView privacyLastScanLine;

  @NonNull
  public final TextView privacyScoreLine;

  @NonNull
  public final TextView privacySummaryLine;

  @NonNull
  public final MaterialButton refreshPrivacyChecksButton;

  /**
   * Private, so bind is the only way to build an instance. That is why every argument can be taken
   * as already checked for null.
   */
  private FragmentPrivacyBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout accessibilityListContainer,
      @NonNull TextView checkAccessibilityServices, @NonNull TextView checkAdbNetwork,
      @NonNull TextView checkAutoTime, @NonNull TextView checkBiometric,
      @NonNull TextView checkBluetooth, @NonNull TextView checkDebuggerAttached,
      @NonNull TextView checkDeveloperOptions, @NonNull TextView checkDeviceSecure,
      @NonNull TextView checkLocationServices, @NonNull TextView checkMockLocationApp,
      @NonNull TextView checkNfc, @NonNull TextView checkNotificationListeners,
      @NonNull TextView checkOverlayRisk, @NonNull TextView checkPrivateDns,
      @NonNull TextView checkRootRisk, @NonNull TextView checkScreenTimeout,
      @NonNull TextView checkSecurityPatch, @NonNull TextView checkSelinux,
      @NonNull TextView checkUnknownApps, @NonNull TextView checkUsbDebugging,
      @NonNull TextView checkVpnConnected, @NonNull TextView checkWifiScanning,
      @NonNull LinearLayout notificationListContainer,
      @NonNull MaterialButton openDeveloperSettingsButton,
      @NonNull MaterialButton openLocationSettingsButton,
      @NonNull MaterialButton openNetworkSettingsButton,
      @NonNull MaterialButton openPrivacySettingsButton,
      @NonNull MaterialButton openSecuritySettingsButton,
      @NonNull MaterialButton openVpnSettingsButton, @NonNull TextView privacyLastScanLine,
      @NonNull TextView privacyScoreLine, @NonNull TextView privacySummaryLine,
      @NonNull MaterialButton refreshPrivacyChecksButton) {
    // These are plain assignments with no checks and no copying. The fields refer to the same view
    // objects that bind found.
    this.rootView = rootView;
    this.accessibilityListContainer = accessibilityListContainer;
    this.checkAccessibilityServices = checkAccessibilityServices;
    this.checkAdbNetwork = checkAdbNetwork;
    this.checkAutoTime = checkAutoTime;
    this.checkBiometric = checkBiometric;
    this.checkBluetooth = checkBluetooth;
    this.checkDebuggerAttached = checkDebuggerAttached;
    this.checkDeveloperOptions = checkDeveloperOptions;
    this.checkDeviceSecure = checkDeviceSecure;
    this.checkLocationServices = checkLocationServices;
    this.checkMockLocationApp = checkMockLocationApp;
    this.checkNfc = checkNfc;
    this.checkNotificationListeners = checkNotificationListeners;
    this.checkOverlayRisk = checkOverlayRisk;
    this.checkPrivateDns = checkPrivateDns;
    this.checkRootRisk = checkRootRisk;
    this.checkScreenTimeout = checkScreenTimeout;
    this.checkSecurityPatch = checkSecurityPatch;
    this.checkSelinux = checkSelinux;
    this.checkUnknownApps = checkUnknownApps;
    this.checkUsbDebugging = checkUsbDebugging;
    this.checkVpnConnected = checkVpnConnected;
    this.checkWifiScanning = checkWifiScanning;
    this.notificationListContainer = notificationListContainer;
    this.openDeveloperSettingsButton = openDeveloperSettingsButton;
    this.openLocationSettingsButton = openLocationSettingsButton;
    this.openNetworkSettingsButton = openNetworkSettingsButton;
    this.openPrivacySettingsButton = openPrivacySettingsButton;
    this.openSecuritySettingsButton = openSecuritySettingsButton;
    this.openVpnSettingsButton = openVpnSettingsButton;
    this.privacyLastScanLine = privacyLastScanLine;
    this.privacyScoreLine = privacyScoreLine;
    this.privacySummaryLine = privacySummaryLine;
    this.refreshPrivacyChecksButton = refreshPrivacyChecksButton;
  }

  /**
   * Returns the same root that bind received. With the inflate methods, this is the view built
   * from the layout.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach. The root is left for the caller to add or return,
   * for example from a fragment's view-creation callback.
   */
  @NonNull
  public static FragmentPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed, but attach is false. LayoutInflater can still build LayoutParams
    // suited to the parent, while attaching is left to the explicit step below.
    View root = inflater.inflate(R.layout.fragment_privacy, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing view raises its exception while the root may
    // already sit inside parent.
    return bind(root);
  }

  /**
   * Accepts any view that already holds this layout, not only one made by inflate. rootView must
   * be a NestedScrollView, or the cast at the end fails after all lookups pass.
   */
  @NonNull
  public static FragmentPrivacyBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its id.
    int id;
    // The labeled block lets each failed lookup jump past the return with id still holding the id
    // that failed.
    missingId: {
      // id is reassigned before each lookup. When a break happens, it therefore always names the
      // view just searched for.
      id = R.id.accessibilityListContainer;
      // ViewBindings.findChildViewById searches below rootView and returns null when no descendant
      // has this id. The result is typed by the local variable it is assigned to.
      LinearLayout accessibilityListContainer = ViewBindings.findChildViewById(rootView, id);
      if (accessibilityListContainer == null) {
        break missingId;
      }

      id = R.id.checkAccessibilityServices;
      TextView checkAccessibilityServices = ViewBindings.findChildViewById(rootView, id);
      if (checkAccessibilityServices == null) {
        break missingId;
      }

      id = R.id.checkAdbNetwork;
      TextView checkAdbNetwork = ViewBindings.findChildViewById(rootView, id);
      if (checkAdbNetwork == null) {
        break missingId;
      }

      id = R.id.checkAutoTime;
      TextView checkAutoTime = ViewBindings.findChildViewById(rootView, id);
      if (checkAutoTime == null) {
        break missingId;
      }

      id = R.id.checkBiometric;
      TextView checkBiometric = ViewBindings.findChildViewById(rootView, id);
      if (checkBiometric == null) {
        break missingId;
      }

      id = R.id.checkBluetooth;
      TextView checkBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (checkBluetooth == null) {
        break missingId;
      }

      id = R.id.checkDebuggerAttached;
      TextView checkDebuggerAttached = ViewBindings.findChildViewById(rootView, id);
      if (checkDebuggerAttached == null) {
        break missingId;
      }

      id = R.id.checkDeveloperOptions;
      TextView checkDeveloperOptions = ViewBindings.findChildViewById(rootView, id);
      if (checkDeveloperOptions == null) {
        break missingId;
      }

      id = R.id.checkDeviceSecure;
      TextView checkDeviceSecure = ViewBindings.findChildViewById(rootView, id);
      if (checkDeviceSecure == null) {
        break missingId;
      }

      id = R.id.checkLocationServices;
      TextView checkLocationServices = ViewBindings.findChildViewById(rootView, id);
      if (checkLocationServices == null) {
        break missingId;
      }

      id = R.id.checkMockLocationApp;
      TextView checkMockLocationApp = ViewBindings.findChildViewById(rootView, id);
      if (checkMockLocationApp == null) {
        break missingId;
      }

      // Checks stop at the first failure. If checkNfc and checkSelinux were both absent, only
      // checkNfc would be reported, because it is looked up earlier.
      id = R.id.checkNfc;
      TextView checkNfc = ViewBindings.findChildViewById(rootView, id);
      if (checkNfc == null) {
        break missingId;
      }

      id = R.id.checkNotificationListeners;
      TextView checkNotificationListeners = ViewBindings.findChildViewById(rootView, id);
      if (checkNotificationListeners == null) {
        break missingId;
      }

      id = R.id.checkOverlayRisk;
      TextView checkOverlayRisk = ViewBindings.findChildViewById(rootView, id);
      if (checkOverlayRisk == null) {
        break missingId;
      }

      id = R.id.checkPrivateDns;
      TextView checkPrivateDns = ViewBindings.findChildViewById(rootView, id);
      if (checkPrivateDns == null) {
        break missingId;
      }

      id = R.id.checkRootRisk;
      TextView checkRootRisk = ViewBindings.findChildViewById(rootView, id);
      if (checkRootRisk == null) {
        break missingId;
      }

      id = R.id.checkScreenTimeout;
      TextView checkScreenTimeout = ViewBindings.findChildViewById(rootView, id);
      if (checkScreenTimeout == null) {
        break missingId;
      }

      id = R.id.checkSecurityPatch;
      TextView checkSecurityPatch = ViewBindings.findChildViewById(rootView, id);
      if (checkSecurityPatch == null) {
        break missingId;
      }

      id = R.id.checkSelinux;
      TextView checkSelinux = ViewBindings.findChildViewById(rootView, id);
      if (checkSelinux == null) {
        break missingId;
      }

      id = R.id.checkUnknownApps;
      TextView checkUnknownApps = ViewBindings.findChildViewById(rootView, id);
      if (checkUnknownApps == null) {
        break missingId;
      }

      id = R.id.checkUsbDebugging;
      TextView checkUsbDebugging = ViewBindings.findChildViewById(rootView, id);
      if (checkUsbDebugging == null) {
        break missingId;
      }

      id = R.id.checkVpnConnected;
      TextView checkVpnConnected = ViewBindings.findChildViewById(rootView, id);
      if (checkVpnConnected == null) {
        break missingId;
      }

      id = R.id.checkWifiScanning;
      TextView checkWifiScanning = ViewBindings.findChildViewById(rootView, id);
      if (checkWifiScanning == null) {
        break missingId;
      }

      // A view with this id that is not a LinearLayout would fail with a ClassCastException at
      // this assignment, not with the missing-view error.
      id = R.id.notificationListContainer;
      LinearLayout notificationListContainer = ViewBindings.findChildViewById(rootView, id);
      if (notificationListContainer == null) {
        break missingId;
      }

      id = R.id.openDeveloperSettingsButton;
      MaterialButton openDeveloperSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openDeveloperSettingsButton == null) {
        break missingId;
      }

      id = R.id.openLocationSettingsButton;
      MaterialButton openLocationSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openLocationSettingsButton == null) {
        break missingId;
      }

      id = R.id.openNetworkSettingsButton;
      MaterialButton openNetworkSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openNetworkSettingsButton == null) {
        break missingId;
      }

      id = R.id.openPrivacySettingsButton;
      MaterialButton openPrivacySettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openPrivacySettingsButton == null) {
        break missingId;
      }

      id = R.id.openSecuritySettingsButton;
      MaterialButton openSecuritySettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openSecuritySettingsButton == null) {
        break missingId;
      }

      id = R.id.openVpnSettingsButton;
      MaterialButton openVpnSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openVpnSettingsButton == null) {
        break missingId;
      }

      id = R.id.privacyLastScanLine;
      TextView privacyLastScanLine = ViewBindings.findChildViewById(rootView, id);
      if (privacyLastScanLine == null) {
        break missingId;
      }

      id = R.id.privacyScoreLine;
      TextView privacyScoreLine = ViewBindings.findChildViewById(rootView, id);
      if (privacyScoreLine == null) {
        break missingId;
      }

      id = R.id.privacySummaryLine;
      TextView privacySummaryLine = ViewBindings.findChildViewById(rootView, id);
      if (privacySummaryLine == null) {
        break missingId;
      }

      id = R.id.refreshPrivacyChecksButton;
      MaterialButton refreshPrivacyChecksButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshPrivacyChecksButton == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view. The arguments follow the
      // constructor's parameter order exactly, so reordering either one must be matched in the
      // other.
      return new FragmentPrivacyBinding((NestedScrollView) rootView, accessibilityListContainer,
          checkAccessibilityServices, checkAdbNetwork, checkAutoTime, checkBiometric, checkBluetooth,
          checkDebuggerAttached, checkDeveloperOptions, checkDeviceSecure, checkLocationServices,
          checkMockLocationApp, checkNfc, checkNotificationListeners, checkOverlayRisk,
          checkPrivateDns, checkRootRisk, checkScreenTimeout, checkSecurityPatch, checkSelinux,
          checkUnknownApps, checkUsbDebugging, checkVpnConnected, checkWifiScanning,
          notificationListContainer, openDeveloperSettingsButton, openLocationSettingsButton,
          openNetworkSettingsButton, openPrivacySettingsButton, openSecuritySettingsButton,
          openVpnSettingsButton, privacyLastScanLine, privacyScoreLine, privacySummaryLine,
          refreshPrivacyChecksButton);
    }
    // getResourceName turns the numeric id into its full name in the package:type/entry form, for
    // example a name ending in id/checkNfc. This keeps the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException instead of returning null, so callers never get a partly built
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
