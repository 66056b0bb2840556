/*
 * Holds typed references to the five views of the network scanner screen, so callers can reach
 * them without repeated id lookups. An instance comes from either inflate overload, which inflates
 * the fragment_network_scanner layout and hands its root to bind, or from calling bind directly on
 * a view that is already inflated. bind resolves every required view once and either returns a
 * complete binding or throws.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sr.ghostnexus.R;

public final class FragmentNetworkScannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final RecyclerView devicesRecyclerView;

  @NonNull
  public final TextView networkInfo;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button scanButton;

  private FragmentNetworkScannerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backButton, @NonNull RecyclerView devicesRecyclerView,
      @NonNull TextView networkInfo, @NonNull ProgressBar progressBar,
      @NonNull Button scanButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.devicesRecyclerView = devicesRecyclerView;
    this.networkInfo = networkInfo;
    this.progressBar = progressBar;
    this.scanButton = scanButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNetworkScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNetworkScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when attaching is wanted, because LayoutInflater returns the
    // parent rather than the new view when it attaches itself. Passing parent still lets the
    // root's layout parameters be built for that container, and the manual addView keeps bind
    // working on the layout's own root.
    View root = inflater.inflate(R.layout.fragment_network_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNetworkScannerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that was not found.
    int id;
    missingId: {
      // Lookups run in alphabetical order of id name, and id is set before each one. If backButton
      // is found but devicesRecyclerView is not, the break leaves id equal to
      // R.id.devicesRecyclerView for the message below.
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.devicesRecyclerView;
      RecyclerView devicesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (devicesRecyclerView == null) {
        break missingId;
      }

      id = R.id.networkInfo;
      TextView networkInfo = ViewBindings.findChildViewById(rootView, id);
      if (networkInfo == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scanButton;
      Button scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a LinearLayout, so bind must receive
      // this layout's root and not some view inside it.
      return new FragmentNetworkScannerBinding((LinearLayout) rootView, backButton,
          devicesRecyclerView, networkInfo, progressBar, scanButton);
    }
    // getResourceName turns the numeric id into a readable resource name, so the exception names
    // the view that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
