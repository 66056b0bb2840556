/*
 * Gives typed access to four views of the item_vpn_tunnel layout under a MaterialCardView root:
 * two image buttons, a name TextView and a SwitchMaterial toggle. Both inflate overloads end in
 * bind, which resolves the ids in alphabetical order and throws NullPointerException naming the
 * first one absent. Fields are set once in the private constructor, which bind reaches only when
 * all four lookups succeed.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sr.ghostnexus.R;

public final class ItemVpnTunnelBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same class as tunnelShuffleButton; the two are told apart only by id, so swapping the ids in
   * the layout swaps these fields without any error.
   */
  @NonNull
  public final AppCompatImageButton tunnelFavoriteButton;

  @NonNull
  public final TextView tunnelName;

  @NonNull
  public final AppCompatImageButton tunnelShuffleButton;

  @NonNull
  public final SwitchMaterial tunnelToggle;

  private ItemVpnTunnelBinding(@NonNull MaterialCardView rootView,
      @NonNull AppCompatImageButton tunnelFavoriteButton, @NonNull TextView tunnelName,
      @NonNull AppCompatImageButton tunnelShuffleButton,
      @NonNull SwitchMaterial tunnelToggle) {
    this.rootView = rootView;
    this.tunnelFavoriteButton = tunnelFavoriteButton;
    this.tunnelName = tunnelName;
    this.tunnelShuffleButton = tunnelShuffleButton;
    this.tunnelToggle = tunnelToggle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVpnTunnelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVpnTunnelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching after inflation keeps the card, not parent, as the view passed to bind;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_vpn_tunnel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVpnTunnelBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.tunnelFavoriteButton;
      AppCompatImageButton tunnelFavoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (tunnelFavoriteButton == null) {
        break missingId;
      }

      id = R.id.tunnelName;
      TextView tunnelName = ViewBindings.findChildViewById(rootView, id);
      if (tunnelName == null) {
        break missingId;
      }

      id = R.id.tunnelShuffleButton;
      AppCompatImageButton tunnelShuffleButton = ViewBindings.findChildViewById(rootView, id);
      if (tunnelShuffleButton == null) {
        break missingId;
      }

      id = R.id.tunnelToggle;
      // The view under this id must be a SwitchMaterial or a subclass; any other class throws
      // ClassCastException on this assignment.
      SwitchMaterial tunnelToggle = ViewBindings.findChildViewById(rootView, id);
      if (tunnelToggle == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, or this cast throws ClassCastException.
      return new ItemVpnTunnelBinding((MaterialCardView) rootView, tunnelFavoriteButton, tunnelName,
          tunnelShuffleButton, tunnelToggle);
    }
    // With tunnelName and tunnelToggle both absent, only tunnelName is named in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
