/*
 * Wraps the fragment_battery layout, rooted in a NestedScrollView, and exposes nine TextViews as
 * final fields. inflate creates the hierarchy and delegates to bind, which resolves each TextView
 * by id and passes them by position to the private constructor. Because every child has the same
 * type, the compiler cannot catch a swapped argument, so the order in bind's constructor call must
 * mirror the constructor's parameter list.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sr.ghostnexus.R;

@SuppressWarnings("PMD")
public final class FragmentBatteryBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView batteryCurrentLine;

  @NonNull
  public final TextView batteryEstimateLine;

  @NonNull
  public final TextView batteryHeader;

  @NonNull
  public final TextView batteryHealthLine;

  @NonNull
  public final TextView batteryRateLine;

  @NonNull
  public final TextView batterySessionLine;

  @NonNull
  public final TextView batterySubheader;

  @NonNull
  public final TextView batteryTechLine;

  @NonNull
  public final TextView batteryVitalsLine;

  /**
   * Parameters follow alphabetical id order, which is the same order bind looks them up and passes
   * them; keep the two in step when adding or renaming a view.
   */
  private FragmentBatteryBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView batteryCurrentLine, @NonNull TextView batteryEstimateLine,
      @NonNull TextView batteryHeader, @NonNull TextView batteryHealthLine,
      @NonNull TextView batteryRateLine, @NonNull TextView batterySessionLine,
      @NonNull TextView batterySubheader, @NonNull TextView batteryTechLine,
      @NonNull TextView batteryVitalsLine) {
    this.rootView = rootView;
    this.batteryCurrentLine = batteryCurrentLine;
    this.batteryEstimateLine = batteryEstimateLine;
    this.batteryHeader = batteryHeader;
    this.batteryHealthLine = batteryHealthLine;
    this.batteryRateLine = batteryRateLine;
    this.batterySessionLine = batterySessionLine;
    this.batterySubheader = batterySubheader;
    this.batteryTechLine = batteryTechLine;
    this.batteryVitalsLine = batteryVitalsLine;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBatteryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBatteryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach off returns the layout's own root rather than parent, and bind
    // requires that root. parent only lends layout params, and when attachToParent is true it must
    // be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_battery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBatteryBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookups run top to bottom and stop at the first null. If both batteryHeader and
    // batteryVitalsLine were absent, the error would name only batteryHeader.
    missingId: {
      id = R.id.batteryCurrentLine;
      // findChildViewById searches the descendants of rootView. A view with the right id but a
      // type other than TextView fails with ClassCastException at this assignment instead of
      // reaching the missing-view error.
      TextView batteryCurrentLine = ViewBindings.findChildViewById(rootView, id);
      if (batteryCurrentLine == null) {
        break missingId;
      }

      id = R.id.batteryEstimateLine;
      TextView batteryEstimateLine = ViewBindings.findChildViewById(rootView, id);
      if (batteryEstimateLine == null) {
        break missingId;
      }

      id = R.id.batteryHeader;
      TextView batteryHeader = ViewBindings.findChildViewById(rootView, id);
      if (batteryHeader == null) {
        break missingId;
      }

      id = R.id.batteryHealthLine;
      TextView batteryHealthLine = ViewBindings.findChildViewById(rootView, id);
      if (batteryHealthLine == null) {
        break missingId;
      }

      id = R.id.batteryRateLine;
      TextView batteryRateLine = ViewBindings.findChildViewById(rootView, id);
      if (batteryRateLine == null) {
        break missingId;
      }

      id = R.id.batterySessionLine;
      TextView batterySessionLine = ViewBindings.findChildViewById(rootView, id);
      if (batterySessionLine == null) {
        break missingId;
      }

      id = R.id.batterySubheader;
      TextView batterySubheader = ViewBindings.findChildViewById(rootView, id);
      if (batterySubheader == null) {
        break missingId;
      }

      id = R.id.batteryTechLine;
      TextView batteryTechLine = ViewBindings.findChildViewById(rootView, id);
      if (batteryTechLine == null) {
        break missingId;
      }

      id = R.id.batteryVitalsLine;
      TextView batteryVitalsLine = ViewBindings.findChildViewById(rootView, id);
      if (batteryVitalsLine == null) {
        break missingId;
      }

      // The cast to NestedScrollView comes last, so a wrong root type is only reported once all
      // nine children have been found.
      return new FragmentBatteryBinding((NestedScrollView) rootView, batteryCurrentLine,
          batteryEstimateLine, batteryHeader, batteryHealthLine, batteryRateLine,
          batterySessionLine, batterySubheader, batteryTechLine, batteryVitalsLine);
    }
    // The message carries the qualified name, for example ending in :id/batteryRateLine, not the
    // integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
