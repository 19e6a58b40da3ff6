/*
 * Gives typed access to the five TextViews of the reference card, whose root is a
 * MaterialCardView. Callers either inflate a fresh card, optionally adding it to a parent, or bind
 * an existing root. Both routes end in bind, which resolves every child before the constructor
 * runs, so the public fields are never null after construction.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import us.dralemex.caregiver.R;

/**
 * getRoot returns the card itself, so code that adds or measures the item gets the
 * MaterialCardView type without a cast.
 */
public final class ItemReferenceCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView referenceAccent;

  @NonNull
  public final TextView referenceBadge;

  @NonNull
  public final TextView referenceDetail;

  @NonNull
  public final TextView referenceMeta;

  @NonNull
  public final TextView referenceTitle;

  private ItemReferenceCardBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView referenceAccent, @NonNull TextView referenceBadge,
      @NonNull TextView referenceDetail, @NonNull TextView referenceMeta,
      @NonNull TextView referenceTitle) {
    this.rootView = rootView;
    this.referenceAccent = referenceAccent;
    this.referenceBadge = referenceBadge;
    this.referenceDetail = referenceDetail;
    this.referenceMeta = referenceMeta;
    this.referenceTitle = referenceTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReferenceCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReferenceCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater returns the card root rather than the parent. That root is
    // what bind expects and what is added below when attachToParent is set.
    View root = inflater.inflate(R.layout.item_reference_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReferenceCardBinding bind(@NonNull View rootView) {
    int id;
    // The five lookups run in alphabetical field order. A missing referenceDetail, for instance,
    // stops the search before referenceMeta and referenceTitle are tried, and the error reports
    // referenceDetail only.
    missingId: {
      id = R.id.referenceAccent;
      TextView referenceAccent = ViewBindings.findChildViewById(rootView, id);
      if (referenceAccent == null) {
        break missingId;
      }

      id = R.id.referenceBadge;
      TextView referenceBadge = ViewBindings.findChildViewById(rootView, id);
      if (referenceBadge == null) {
        break missingId;
      }

      id = R.id.referenceDetail;
      TextView referenceDetail = ViewBindings.findChildViewById(rootView, id);
      if (referenceDetail == null) {
        break missingId;
      }

      id = R.id.referenceMeta;
      TextView referenceMeta = ViewBindings.findChildViewById(rootView, id);
      if (referenceMeta == null) {
        break missingId;
      }

      id = R.id.referenceTitle;
      TextView referenceTitle = ViewBindings.findChildViewById(rootView, id);
      if (referenceTitle == null) {
        break missingId;
      }

      // Children are checked before the root cast, so a missing child is reported as such even
      // when the root type is also wrong.
      return new ItemReferenceCardBinding((MaterialCardView) rootView, referenceAccent,
          referenceBadge, referenceDetail, referenceMeta, referenceTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the resource name, for example "us.dralemex.caregiver:id/referenceTitle", not
    // the numeric id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
