/*
 * Wraps the fragment_home layout, rooted in a FrameLayout, and exposes twenty-one views as final
 * fields: LinearLayout rows, text lines, a ScrollView and the two app view types
 * ThreeDBackgroundView and StakePieChartView. inflate builds the hierarchy and hands its root to
 * bind, which looks up each child by id in alphabetical order and passes them all by position to
 * the private constructor. Any absent child aborts with a NullPointerException naming it, so a
 * returned binding never holds null. Many parameters share the TextView or LinearLayout type, so
 * the compiler will not catch a swapped argument.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sr.ghostnexus.R;
import com.sr.ghostnexus.view.StakePieChartView;
import com.sr.ghostnexus.view.ThreeDBackgroundView;

@SuppressWarnings("PMD")
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Typed as FrameLayout so that getRoot can return the concrete root type without the caller
   * casting it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actionBattery;

  @NonNull
  public final LinearLayout actionSettings;

  @NonNull
  public final LinearLayout actionTools;

  @NonNull
  public final LinearLayout actionWallet;

  @NonNull
  public final ThreeDBackgroundView backgroundView;

  @NonNull
  public final LinearLayout blockchainCard;

  @NonNull
  public final TextView chainBlocks;

  @NonNull
  public final TextView chainStaked;

  @NonNull
  public final LinearLayout chainStatsList;

  @NonNull
  public final TextView chainSupply;

  @NonNull
  public final TextView chainTitle;

  @NonNull
  public final TextView chainUpdated;

  @NonNull
  public final LinearLayout homeContent;

  @NonNull
  public final ScrollView homeScroll;

  @NonNull
  public final TextView homeTitle;

  @NonNull
  public final TextView motdBanner;

  @NonNull
  public final StakePieChartView stakePie;

  @NonNull
  public final LinearLayout vpnStatusCard;

  @NonNull
  public final TextView vpnStatusLine;

  @NonNull
  public final TextView vpnStatusTitle;

  @NonNull
  public final TextView vpnStatusTraffic;

  /**
   * Parameter order matches bind's lookup order. Adding a view means inserting it at the same
   * position in the field list, this signature, the assignments and the call in bind.
   */
  private FragmentHomeBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout actionBattery, @NonNull LinearLayout actionSettings,
      @NonNull LinearLayout actionTools, @NonNull LinearLayout actionWallet,
      @NonNull ThreeDBackgroundView backgroundView, @NonNull LinearLayout blockchainCard,
      @NonNull TextView chainBlocks, @NonNull TextView chainStaked,
      @NonNull LinearLayout chainStatsList, @NonNull TextView chainSupply,
      @NonNull TextView chainTitle, @NonNull TextView chainUpdated,
      @NonNull LinearLayout homeContent, @NonNull ScrollView homeScroll,
      @NonNull TextView homeTitle, @NonNull TextView motdBanner,
      @NonNull StakePieChartView stakePie, @NonNull LinearLayout vpnStatusCard,
      @NonNull TextView vpnStatusLine, @NonNull TextView vpnStatusTitle,
      @NonNull TextView vpnStatusTraffic) {
    this.rootView = rootView;
    this.actionBattery = actionBattery;
    this.actionSettings = actionSettings;
    this.actionTools = actionTools;
    this.actionWallet = actionWallet;
    this.backgroundView = backgroundView;
    this.blockchainCard = blockchainCard;
    this.chainBlocks = chainBlocks;
    this.chainStaked = chainStaked;
    this.chainStatsList = chainStatsList;
    this.chainSupply = chainSupply;
    this.chainTitle = chainTitle;
    this.chainUpdated = chainUpdated;
    this.homeContent = homeContent;
    this.homeScroll = homeScroll;
    this.homeTitle = homeTitle;
    this.motdBanner = motdBanner;
    this.stakePie = stakePie;
    this.vpnStatusCard = vpnStatusCard;
    this.vpnStatusLine = vpnStatusLine;
    this.vpnStatusTitle = vpnStatusTitle;
    this.vpnStatusTraffic = vpnStatusTraffic;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the returned root is detached and gets no layout params from a container
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach so that it returns the FrameLayout root itself, which bind
    // needs; with attach on it would return parent. parent is still passed so the root receives
    // layout params suited to it, and parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Twenty-one lookups run in sequence and the first null ends the block, so later ids are never
    // checked; fixing one missing view can reveal the next one on the following run.
    missingId: {
      id = R.id.actionBattery;
      LinearLayout actionBattery = ViewBindings.findChildViewById(rootView, id);
      if (actionBattery == null) {
        break missingId;
      }

      id = R.id.actionSettings;
      LinearLayout actionSettings = ViewBindings.findChildViewById(rootView, id);
      if (actionSettings == null) {
        break missingId;
      }

      id = R.id.actionTools;
      LinearLayout actionTools = ViewBindings.findChildViewById(rootView, id);
      if (actionTools == null) {
        break missingId;
      }

      id = R.id.actionWallet;
      LinearLayout actionWallet = ViewBindings.findChildViewById(rootView, id);
      if (actionWallet == null) {
        break missingId;
      }

      // For the two app view types, the id must belong to a ThreeDBackgroundView or a
      // StakePieChartView in the layout. A view of another class under that id throws
      // ClassCastException at the assignment instead of reaching the missing-view error.
      id = R.id.backgroundView;
      ThreeDBackgroundView backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = R.id.blockchainCard;
      LinearLayout blockchainCard = ViewBindings.findChildViewById(rootView, id);
      if (blockchainCard == null) {
        break missingId;
      }

      id = R.id.chainBlocks;
      TextView chainBlocks = ViewBindings.findChildViewById(rootView, id);
      if (chainBlocks == null) {
        break missingId;
      }

      id = R.id.chainStaked;
      TextView chainStaked = ViewBindings.findChildViewById(rootView, id);
      if (chainStaked == null) {
        break missingId;
      }

      id = R.id.chainStatsList;
      LinearLayout chainStatsList = ViewBindings.findChildViewById(rootView, id);
      if (chainStatsList == null) {
        break missingId;
      }

      id = R.id.chainSupply;
      TextView chainSupply = ViewBindings.findChildViewById(rootView, id);
      if (chainSupply == null) {
        break missingId;
      }

      id = R.id.chainTitle;
      TextView chainTitle = ViewBindings.findChildViewById(rootView, id);
      if (chainTitle == null) {
        break missingId;
      }

      id = R.id.chainUpdated;
      TextView chainUpdated = ViewBindings.findChildViewById(rootView, id);
      if (chainUpdated == null) {
        break missingId;
      }

      id = R.id.homeContent;
      LinearLayout homeContent = ViewBindings.findChildViewById(rootView, id);
      if (homeContent == null) {
        break missingId;
      }

      // homeScroll is a ScrollView and homeContent is a LinearLayout, but bind does not check how
      // they are nested; each one is found on its own by id anywhere under the root.
      id = R.id.homeScroll;
      ScrollView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
        break missingId;
      }

      id = R.id.homeTitle;
      TextView homeTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeTitle == null) {
        break missingId;
      }

      id = R.id.motdBanner;
      TextView motdBanner = ViewBindings.findChildViewById(rootView, id);
      if (motdBanner == null) {
        break missingId;
      }

      id = R.id.stakePie;
      StakePieChartView stakePie = ViewBindings.findChildViewById(rootView, id);
      if (stakePie == null) {
        break missingId;
      }

      id = R.id.vpnStatusCard;
      LinearLayout vpnStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (vpnStatusCard == null) {
        break missingId;
      }

      id = R.id.vpnStatusLine;
      TextView vpnStatusLine = ViewBindings.findChildViewById(rootView, id);
      if (vpnStatusLine == null) {
        break missingId;
      }

      id = R.id.vpnStatusTitle;
      TextView vpnStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (vpnStatusTitle == null) {
        break missingId;
      }

      id = R.id.vpnStatusTraffic;
      TextView vpnStatusTraffic = ViewBindings.findChildViewById(rootView, id);
      if (vpnStatusTraffic == null) {
        break missingId;
      }

      // Arguments line up one-to-one with the constructor parameters. Because chainBlocks,
      // chainStaked, chainSupply and the other TextViews are interchangeable to the compiler, a
      // misordered argument here would bind the wrong text view without any error.
      return new FragmentHomeBinding((FrameLayout) rootView, actionBattery, actionSettings,
          actionTools, actionWallet, backgroundView, blockchainCard, chainBlocks, chainStaked,
          chainStatsList, chainSupply, chainTitle, chainUpdated, homeContent, homeScroll, homeTitle,
          motdBanner, stakePie, vpnStatusCard, vpnStatusLine, vpnStatusTitle, vpnStatusTraffic);
    }
    // This line is reached only through a break, so id holds the last value assigned, which is the
    // id whose lookup failed. For example, a layout lacking stakePie produces a message ending in
    // :id/stakePie.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
