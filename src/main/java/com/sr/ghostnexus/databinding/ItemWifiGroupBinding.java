/*
 * Gives typed access to the views of the item_wifi_group layout, a CardView root holding four text
 * views and one image view. Both inflate methods end in bind, which can also be called directly on
 * a root inflated elsewhere. bind looks up each child by id in a fixed order and either returns a
 * binding with all five fields set or throws.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sr.ghostnexus.R;

public final class ItemWifiGroupBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView groupBand;

  @NonNull
  public final TextView groupCount;

  @NonNull
  public final ImageView groupExpand;

  @NonNull
  public final TextView groupSignal;

  @NonNull
  public final TextView groupSsid;

  private ItemWifiGroupBinding(@NonNull CardView rootView, @NonNull TextView groupBand,
      @NonNull TextView groupCount, @NonNull ImageView groupExpand, @NonNull TextView groupSignal,
      @NonNull TextView groupSsid) {
    this.rootView = rootView;
    this.groupBand = groupBand;
    this.groupCount = groupCount;
    this.groupExpand = groupExpand;
    this.groupSignal = groupSignal;
    this.groupSsid = groupSsid;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWifiGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller places the returned root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWifiGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because it would then return the parent instead of
    // the layout root. The root is added by hand below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_wifi_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWifiGroupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is not found.
    int id;
    missingId: {
      id = R.id.groupBand;
      TextView groupBand = ViewBindings.findChildViewById(rootView, id);
      if (groupBand == null) {
        break missingId;
      }

      id = R.id.groupCount;
      TextView groupCount = ViewBindings.findChildViewById(rootView, id);
      if (groupCount == null) {
        break missingId;
      }

      id = R.id.groupExpand;
      ImageView groupExpand = ViewBindings.findChildViewById(rootView, id);
      if (groupExpand == null) {
        break missingId;
      }

      id = R.id.groupSignal;
      TextView groupSignal = ViewBindings.findChildViewById(rootView, id);
      if (groupSignal == null) {
        break missingId;
      }

      id = R.id.groupSsid;
      TextView groupSsid = ViewBindings.findChildViewById(rootView, id);
      if (groupSsid == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. A root that is not a CardView fails here with
      // a ClassCastException.
      return new ItemWifiGroupBinding((CardView) rootView, groupBand, groupCount, groupExpand,
          groupSignal, groupSsid);
    }
    // id still holds the lookup that failed, and this turns it into its resource name so the
    // exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
