/*
 * Gives typed access to the views of the emulator host layout: a LinearLayout root containing one
 * MaterialButton and two TextViews. inflate creates the tree detached, optionally adds it to a
 * parent, then delegates to bind. bind resolves the three IDs in a fixed order and either builds
 * an instance holding them or throws NullPointerException naming the first ID it could not find.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sr.ghostnexus.R;

public final class ActivitySkyemuHostBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final MaterialButton skyEmuCloseButton;

    public final TextView skyEmuRomPath;

    public final TextView skyEmuStatus;

    private ActivitySkyemuHostBinding(final LinearLayout rootView,
            final MaterialButton skyEmuCloseButton, final TextView skyEmuRomPath,
            final TextView skyEmuStatus) {
        this.rootView = rootView;
        this.skyEmuCloseButton = skyEmuCloseButton;
        this.skyEmuRomPath = skyEmuRomPath;
        this.skyEmuStatus = skyEmuStatus;
    }

    @Override
    public @NonNull LinearLayout getRoot() {
        return rootView;
    }

    public static @NonNull ActivitySkyemuHostBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static @NonNull ActivitySkyemuHostBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        // Passing false and calling addView separately keeps the inflated root as the returned
        // view; with true, LayoutInflater would return the parent instead.
        final View root = inflater.inflate(R.layout.activity_skyemu_host, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull ActivitySkyemuHostBinding bind(@NonNull final View rootView) {
        int id;
        missingId: {
            id = R.id.skyEmuCloseButton;
            // A view under this ID whose class is not MaterialButton fails with ClassCastException
            // on this assignment, not with the missing-view message.
            final MaterialButton skyEmuCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (skyEmuCloseButton == null) {
                break missingId;
            }

            id = R.id.skyEmuRomPath;
            final TextView skyEmuRomPath = ViewBindings.findChildViewById(rootView, id);
            if (skyEmuRomPath == null) {
                break missingId;
            }

            id = R.id.skyEmuStatus;
            final TextView skyEmuStatus = ViewBindings.findChildViewById(rootView, id);
            if (skyEmuStatus == null) {
                break missingId;
            }

            return new ActivitySkyemuHostBinding((LinearLayout) rootView, skyEmuCloseButton, skyEmuRomPath, skyEmuStatus);
        }
        // getResourceName yields a name of the form package:id/entry, e.g. ending in
        // id/skyEmuStatus when only the status view is absent.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
