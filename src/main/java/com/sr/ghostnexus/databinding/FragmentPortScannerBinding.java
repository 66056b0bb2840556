/*
 * Binds the eight views of the port scanner screen to typed fields: target and custom-port text
 * inputs, two scan buttons, a progress bar, a status label, a results list and a back button.
 * inflate builds the fragment_port_scanner hierarchy and passes it to bind, and bind resolves each
 * view or throws with the name of the first one that could not be found. The returned object holds
 * the views only; all behavior for them lives in the code that uses the binding.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sr.ghostnexus.R;

public final class FragmentPortScannerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final EditText customPortsInput;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView resultsRecyclerView;

  @NonNull
  public final Button scanCommonButton;

  @NonNull
  public final Button scanCustomButton;

  @NonNull
  public final TextView scanStatus;

  @NonNull
  public final EditText targetInput;

  private FragmentPortScannerBinding(@NonNull ScrollView rootView, @NonNull ImageButton backButton,
      @NonNull EditText customPortsInput, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView resultsRecyclerView, @NonNull Button scanCommonButton,
      @NonNull Button scanCustomButton, @NonNull TextView scanStatus,
      @NonNull EditText targetInput) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.customPortsInput = customPortsInput;
    this.progressBar = progressBar;
    this.resultsRecyclerView = resultsRecyclerView;
    this.scanCommonButton = scanCommonButton;
    this.scanCustomButton = scanCustomButton;
    this.scanStatus = scanStatus;
    this.targetInput = targetInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPortScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload for callers with no container, such as a dialog or a later manual add.
    // The root is then neither attached nor given container-specific layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPortScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, since it would then return parent instead of the
    // inflated root. parent is still supplied so layout parameters match it, and the view is added
    // afterward only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_port_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPortScannerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that was not found.
    int id;
    missingId: {
      // Ids are resolved in alphabetical order of their names. Because id is reassigned before
      // each lookup, a break after a failed scanStatus lookup carries R.id.scanStatus out of the
      // block, even though the five earlier views were found.
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.customPortsInput;
      EditText customPortsInput = ViewBindings.findChildViewById(rootView, id);
      if (customPortsInput == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.resultsRecyclerView;
      RecyclerView resultsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (resultsRecyclerView == null) {
        break missingId;
      }

      id = R.id.scanCommonButton;
      Button scanCommonButton = ViewBindings.findChildViewById(rootView, id);
      if (scanCommonButton == null) {
        break missingId;
      }

      id = R.id.scanCustomButton;
      Button scanCustomButton = ViewBindings.findChildViewById(rootView, id);
      if (scanCustomButton == null) {
        break missingId;
      }

      id = R.id.scanStatus;
      TextView scanStatus = ViewBindings.findChildViewById(rootView, id);
      if (scanStatus == null) {
        break missingId;
      }

      id = R.id.targetInput;
      EditText targetInput = ViewBindings.findChildViewById(rootView, id);
      if (targetInput == null) {
        break missingId;
      }

      // The ScrollView cast fails with ClassCastException when rootView is not this layout's root.
      // That is why bind must be called on the inflated top view.
      return new FragmentPortScannerBinding((ScrollView) rootView, backButton, customPortsInput,
          progressBar, resultsRecyclerView, scanCommonButton, scanCustomButton, scanStatus,
          targetInput);
    }
    // Only reachable through a break, so id always holds the view that was not found. Its resource
    // name is then placed in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
