/*
 * Binds the needs-review row layout, a LinearLayout holding one MaterialButton and four TextViews,
 * to typed public fields. The inflate overloads create the row and pass its root to bind, which
 * resolves each child in order and throws a NullPointerException naming the first missing one. The
 * private constructor is reached only once all five are found, so callers never see a partly
 * filled binding.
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

import com.google.android.material.button.MaterialButton;

import us.dralemex.caregiver.R;

/**
 * Holds no state beyond the root and its five child views, all fixed at construction.
 */
public final class ItemSettingsNeedsReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton needsReviewDiscard;

  @NonNull
  public final TextView needsReviewHappened;

  @NonNull
  public final TextView needsReviewReason;

  @NonNull
  public final TextView needsReviewRecord;

  @NonNull
  public final TextView needsReviewVisit;

  private ItemSettingsNeedsReviewBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton needsReviewDiscard, @NonNull TextView needsReviewHappened,
      @NonNull TextView needsReviewReason, @NonNull TextView needsReviewRecord,
      @NonNull TextView needsReviewVisit) {
    this.rootView = rootView;
    this.needsReviewDiscard = needsReviewDiscard;
    this.needsReviewHappened = needsReviewHappened;
    this.needsReviewReason = needsReviewReason;
    this.needsReviewRecord = needsReviewRecord;
    this.needsReviewVisit = needsReviewVisit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsNeedsReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsNeedsReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the row root instead of the parent, which bind
    // needs. Attaching then happens separately and needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.item_settings_needs_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsNeedsReviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.needsReviewDiscard;
      // The lookup is generic, so the cast happens on assignment. A view of another class under
      // this id fails with ClassCastException rather than the missing-view error.
      MaterialButton needsReviewDiscard = ViewBindings.findChildViewById(rootView, id);
      if (needsReviewDiscard == null) {
        break missingId;
      }

      id = R.id.needsReviewHappened;
      TextView needsReviewHappened = ViewBindings.findChildViewById(rootView, id);
      if (needsReviewHappened == null) {
        break missingId;
      }

      id = R.id.needsReviewReason;
      TextView needsReviewReason = ViewBindings.findChildViewById(rootView, id);
      if (needsReviewReason == null) {
        break missingId;
      }

      id = R.id.needsReviewRecord;
      TextView needsReviewRecord = ViewBindings.findChildViewById(rootView, id);
      if (needsReviewRecord == null) {
        break missingId;
      }

      id = R.id.needsReviewVisit;
      TextView needsReviewVisit = ViewBindings.findChildViewById(rootView, id);
      if (needsReviewVisit == null) {
        break missingId;
      }

      return new ItemSettingsNeedsReviewBinding((LinearLayout) rootView, needsReviewDiscard,
          needsReviewHappened, needsReviewReason, needsReviewRecord, needsReviewVisit);
    }
    // Reaching here means one lookup returned null. id still holds that view's resource id, which
    // getResourceName turns into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
