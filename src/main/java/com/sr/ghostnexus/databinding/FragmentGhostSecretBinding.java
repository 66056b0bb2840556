/*
 * Wraps the fragment_ghost_secret layout, rooted in a LinearLayout, and exposes its back button
 * and WebView as final fields. Both inflate overloads end in bind, which resolves the two children
 * and builds the holder only if both exist.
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
public final class FragmentGhostSecretBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final WebView ghostSecretWebView;

  private FragmentGhostSecretBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backButton, @NonNull WebView ghostSecretWebView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.ghostSecretWebView = ghostSecretWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGhostSecretBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns the root detached and without layout params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGhostSecretBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays off here so that the inflated root, not parent, is passed to bind; a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_ghost_secret, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGhostSecretBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Setting id first lets the shared error path report exactly which view was not found, for
      // example a name ending in :id/backButton.
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.ghostSecretWebView;
      WebView ghostSecretWebView = ViewBindings.findChildViewById(rootView, id);
      if (ghostSecretWebView == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if bind was handed another view
      // type.
      return new FragmentGhostSecretBinding((LinearLayout) rootView, backButton, ghostSecretWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
