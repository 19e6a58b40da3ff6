/*
 * Wraps the detail section card layout and exposes its icon, title and row container as typed
 * fields. The inflate overloads inflate the layout and pass the root to bind, which looks up the
 * three children in a fixed order. bind builds no binding unless all three are present, so every
 * field of an instance is non-null.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import us.dralemex.caregiver.R;

public final class ItemDetailSectionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView sectionIcon;

  @NonNull
  public final LinearLayout sectionRows;

  @NonNull
  public final TextView sectionTitle;

  private ItemDetailSectionBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView sectionIcon, @NonNull LinearLayout sectionRows,
      @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionIcon = sectionIcon;
    this.sectionRows = sectionRows;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDetailSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is left
    // detached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDetailSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent needs a non-null parent, since the addView call below is made on it
    // directly.
    View root = inflater.inflate(R.layout.item_detail_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDetailSectionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run icon, then rows, then title. The first one that comes back null breaks out with
    // id naming that view, so the later views are not searched.
    missingId: {
      id = R.id.sectionIcon;
      ImageView sectionIcon = ViewBindings.findChildViewById(rootView, id);
      if (sectionIcon == null) {
        break missingId;
      }

      id = R.id.sectionRows;
      LinearLayout sectionRows = ViewBindings.findChildViewById(rootView, id);
      if (sectionRows == null) {
        break missingId;
      }

      id = R.id.sectionTitle;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      return new ItemDetailSectionBinding((MaterialCardView) rootView, sectionIcon, sectionRows,
          sectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A miss is reported as a NullPointerException with the full resource name, for example
    // "Missing required view with ID: us.dralemex.caregiver:id/sectionTitle".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
