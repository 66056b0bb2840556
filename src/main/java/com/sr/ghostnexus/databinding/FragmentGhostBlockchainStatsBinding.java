/*
 * Wraps the fragment_ghost_blockchain_stats layout, rooted in a LinearLayout, and gives typed,
 * final access to a back button and a WebView. Binding only locates the views. Nothing here loads
 * content into the WebView or sets listeners; that is left to the code holding the binding.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sr.ghostnexus.R;

@SuppressWarnings("PMD")
public final class FragmentGhostBlockchainStatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final WebView blockchainStatsWebView;

  private FragmentGhostBlockchainStatsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backButton, @NonNull WebView blockchainStatsWebView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.blockchainStatsWebView = blockchainStatsWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGhostBlockchainStatsBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root with no parent layout params, and callers must attach it themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGhostBlockchainStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation so that bind receives the layout root instead of
    // parent. With attachToParent true, a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.fragment_ghost_blockchain_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGhostBlockchainStatsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // The lookup order is backButton then blockchainStatsWebView, so if both are absent the
    // exception names backButton.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.blockchainStatsWebView;
      // If the view with this id is not a WebView, the assignment throws ClassCastException
      // instead of yielding null.
      WebView blockchainStatsWebView = ViewBindings.findChildViewById(rootView, id);
      if (blockchainStatsWebView == null) {
        break missingId;
      }

      return new FragmentGhostBlockchainStatsBinding((LinearLayout) rootView, backButton,
          blockchainStatsWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
