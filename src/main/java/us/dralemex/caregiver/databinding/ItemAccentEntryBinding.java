/*
 * Holds the four text views of the item_accent_entry layout, whose root is a LinearLayout. inflate
 * inflates the layout, optionally attaches it and calls bind; bind checks entryBadge, entryDetail,
 * entryMeta and entryTitle in that order and throws a NullPointerException naming the first one it
 * cannot find.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.dralemex.caregiver.R;

public final class ItemAccentEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView entryBadge;

  @NonNull
  public final TextView entryDetail;

  @NonNull
  public final TextView entryMeta;

  @NonNull
  public final TextView entryTitle;

  /**
   * All four arguments are TextViews passed by position, so swapping two in bind's call would
   * still compile but show text in the wrong view.
   */
  private ItemAccentEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView entryBadge,
      @NonNull TextView entryDetail, @NonNull TextView entryMeta, @NonNull TextView entryTitle) {
    this.rootView = rootView;
    this.entryBadge = entryBadge;
    this.entryDetail = entryDetail;
    this.entryMeta = entryMeta;
    this.entryTitle = entryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAccentEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAccentEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes LayoutParams here; attaching is done by hand so root stays the
    // inflated view, and a true flag with a null parent throws on addView.
    View root = inflater.inflate(R.layout.item_accent_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAccentEntryBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's id.
    int id;
    missingId: {
      id = R.id.entryBadge;
      TextView entryBadge = ViewBindings.findChildViewById(rootView, id);
      if (entryBadge == null) {
        break missingId;
      }

      id = R.id.entryDetail;
      TextView entryDetail = ViewBindings.findChildViewById(rootView, id);
      if (entryDetail == null) {
        break missingId;
      }

      id = R.id.entryMeta;
      TextView entryMeta = ViewBindings.findChildViewById(rootView, id);
      if (entryMeta == null) {
        break missingId;
      }

      id = R.id.entryTitle;
      TextView entryTitle = ViewBindings.findChildViewById(rootView, id);
      if (entryTitle == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all four lookups succeed, so a root of another type
      // fails here with ClassCastException.
      return new ItemAccentEntryBinding((LinearLayout) rootView, entryBadge, entryDetail, entryMeta,
          entryTitle);
    }
    // If both entryMeta and entryTitle are missing, the message names entryMeta, the earlier
    // check.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
