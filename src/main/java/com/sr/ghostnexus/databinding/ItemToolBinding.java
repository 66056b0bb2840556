/*
 * Binds the item_tool layout, a CardView root holding three TextViews and one ImageView, into
 * typed fields. Both inflate overloads end in bind, which resolves comingSoonLabel,
 * toolDescription, toolIcon and toolTitle in that order and throws NullPointerException naming the
 * first id not found.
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

public final class ItemToolBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView comingSoonLabel;

  @NonNull
  public final TextView toolDescription;

  /**
   * The only field here that is not a TextView; the layout must give this id an ImageView or a
   * subclass of it.
   */
  @NonNull
  public final ImageView toolIcon;

  @NonNull
  public final TextView toolTitle;

  private ItemToolBinding(@NonNull CardView rootView, @NonNull TextView comingSoonLabel,
      @NonNull TextView toolDescription, @NonNull ImageView toolIcon,
      @NonNull TextView toolTitle) {
    this.rootView = rootView;
    this.comingSoonLabel = comingSoonLabel;
    this.toolDescription = toolDescription;
    this.toolIcon = toolIcon;
    this.toolTitle = toolTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemToolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemToolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is attached by hand after inflation so bind sees the card; attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_tool, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemToolBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.comingSoonLabel;
      TextView comingSoonLabel = ViewBindings.findChildViewById(rootView, id);
      if (comingSoonLabel == null) {
        break missingId;
      }

      id = R.id.toolDescription;
      TextView toolDescription = ViewBindings.findChildViewById(rootView, id);
      if (toolDescription == null) {
        break missingId;
      }

      id = R.id.toolIcon;
      // The cast happens on assignment, so a TextView under this id throws ClassCastException
      // instead of reaching the null check.
      ImageView toolIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolIcon == null) {
        break missingId;
      }

      id = R.id.toolTitle;
      TextView toolTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolTitle == null) {
        break missingId;
      }

      // The root must be a CardView, or this cast throws ClassCastException.
      return new ItemToolBinding((CardView) rootView, comingSoonLabel, toolDescription, toolIcon,
          toolTitle);
    }
    // If toolIcon and toolTitle were both absent, only toolIcon is reported, since it is looked up
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
