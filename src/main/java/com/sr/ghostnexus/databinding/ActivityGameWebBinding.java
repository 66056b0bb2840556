/*
 * Wraps the inflated game-web layout, a FrameLayout root holding a WebView and a ProgressBar, so
 * callers reach both views through typed fields instead of repeated ID lookups. Either inflate
 * overload builds the view tree and hands it to bind. bind looks up each child by ID and stops at
 * the first one it cannot find, throwing with that ID's resource name. Otherwise it returns an
 * instance whose fields never change.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sr.ghostnexus.R;

public final class ActivityGameWebBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final WebView gameWebView;

    public final ProgressBar progressBar;

    /**
     * Private, so every instance comes out of bind after both views have been found non-null.
     */
    private ActivityGameWebBinding(final FrameLayout rootView, final WebView gameWebView,
            final ProgressBar progressBar) {
        this.rootView = rootView;
        this.gameWebView = gameWebView;
        this.progressBar = progressBar;
    }

    @Override
    public @NonNull FrameLayout getRoot() {
        return rootView;
    }

    public static @NonNull ActivityGameWebBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is always inflated detached; attachToParent true with a null parent throws
     * NullPointerException at addView.
     */
    public static @NonNull ActivityGameWebBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        final View root = inflater.inflate(R.layout.activity_game_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull ActivityGameWebBinding bind(@NonNull final View rootView) {
        int id;
        // Each step stores the ID before looking it up, so a break leaves id naming the absent
        // view.
        missingId: {
            id = R.id.gameWebView;
            final WebView gameWebView = ViewBindings.findChildViewById(rootView, id);
            if (gameWebView == null) {
                break missingId;
            }

            id = R.id.progressBar;
            final ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout root is not a FrameLayout.
            return new ActivityGameWebBinding((FrameLayout) rootView, gameWebView, progressBar);
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
