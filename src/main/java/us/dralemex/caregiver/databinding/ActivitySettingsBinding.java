/*
 * Holds typed references to the views of the settings screen layout, so callers reach each widget
 * through a field instead of looking it up by id. Both inflate methods build the layout's view
 * tree and hand its root to bind. bind finds every required child by id in a fixed order, wraps
 * the header view in its own nested binding, and builds the object only when all twenty views are
 * found. A missing view stops the lookup at once and ends in a NullPointerException naming that
 * view's id, so no binding ever exists with a field unset.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import us.dralemex.caregiver.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The top view of the layout, cast to LinearLayout in bind and returned by getRoot; it is not
   * one of the looked-up children.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView settingsAgencyAddress;

  @NonNull
  public final TextView settingsBuildDate;

  @NonNull
  public final MaterialButton settingsChangeAgency;

  @NonNull
  public final AppCompatButton settingsCheckUpdate;

  /**
   * Unlike the other fields, this is a nested binding built from the header view by
   * ViewSharedHeaderBinding.bind, so the header's own children are reached through it rather than
   * through this class.
   */
  @NonNull
  public final ViewSharedHeaderBinding settingsHeader;

  @NonNull
  public final SwitchMaterial settingsKeepSignedIn;

  @NonNull
  public final LinearLayout settingsNeedsReviewItems;

  @NonNull
  public final MaterialCardView settingsNeedsReviewSection;

  @NonNull
  public final Button settingsProblemReport;

  @NonNull
  public final TextView settingsProblemResult;

  @NonNull
  public final NestedScrollView settingsScroll;

  @NonNull
  public final MaterialButton settingsSync;

  @NonNull
  public final TextView settingsUnsentStatus;

  @NonNull
  public final MaterialButton settingsUpdateNow;

  @NonNull
  public final ProgressBar settingsUpdateProgress;

  @NonNull
  public final TextView settingsUpdateProgressText;

  @NonNull
  public final TextView settingsUpdateResult;

  @NonNull
  public final TextView settingsUpdateSafety;

  @NonNull
  public final TextView settingsVersionCode;

  @NonNull
  public final TextView settingsVersionName;

  /**
   * Private, so instances come only from bind, which passes a non-null value for every parameter
   * after checking each lookup.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView settingsAgencyAddress, @NonNull TextView settingsBuildDate,
      @NonNull MaterialButton settingsChangeAgency, @NonNull AppCompatButton settingsCheckUpdate,
      @NonNull ViewSharedHeaderBinding settingsHeader,
      @NonNull SwitchMaterial settingsKeepSignedIn,
      @NonNull LinearLayout settingsNeedsReviewItems,
      @NonNull MaterialCardView settingsNeedsReviewSection, @NonNull Button settingsProblemReport,
      @NonNull TextView settingsProblemResult, @NonNull NestedScrollView settingsScroll,
      @NonNull MaterialButton settingsSync, @NonNull TextView settingsUnsentStatus,
      @NonNull MaterialButton settingsUpdateNow, @NonNull ProgressBar settingsUpdateProgress,
      @NonNull TextView settingsUpdateProgressText, @NonNull TextView settingsUpdateResult,
      @NonNull TextView settingsUpdateSafety, @NonNull TextView settingsVersionCode,
      @NonNull TextView settingsVersionName) {
    this.rootView = rootView;
    this.settingsAgencyAddress = settingsAgencyAddress;
    this.settingsBuildDate = settingsBuildDate;
    this.settingsChangeAgency = settingsChangeAgency;
    this.settingsCheckUpdate = settingsCheckUpdate;
    this.settingsHeader = settingsHeader;
    this.settingsKeepSignedIn = settingsKeepSignedIn;
    this.settingsNeedsReviewItems = settingsNeedsReviewItems;
    this.settingsNeedsReviewSection = settingsNeedsReviewSection;
    this.settingsProblemReport = settingsProblemReport;
    this.settingsProblemResult = settingsProblemResult;
    this.settingsScroll = settingsScroll;
    this.settingsSync = settingsSync;
    this.settingsUnsentStatus = settingsUnsentStatus;
    this.settingsUpdateNow = settingsUpdateNow;
    this.settingsUpdateProgress = settingsUpdateProgress;
    this.settingsUpdateProgressText = settingsUpdateProgressText;
    this.settingsUpdateResult = settingsUpdateResult;
    this.settingsUpdateSafety = settingsUpdateSafety;
    this.settingsVersionCode = settingsVersionCode;
    this.settingsVersionName = settingsVersionName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view that bind received, the top of the inflated tree.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, even when attaching is asked for. The parent still supplies layout
    // parameters for the root, and the actual adding is done below by addView. This way the
    // returned view is the layout's root and not the parent, and that root is what reaches bind.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by resource name.
    int id;
    // Each failed lookup breaks out of this labeled block and skips the constructor call. Control
    // then reaches the throw below with id still holding the id of the view that was not found.
    missingId: {
      id = R.id.settingsAgencyAddress;
      TextView settingsAgencyAddress = ViewBindings.findChildViewById(rootView, id);
      if (settingsAgencyAddress == null) {
        break missingId;
      }

      id = R.id.settingsBuildDate;
      TextView settingsBuildDate = ViewBindings.findChildViewById(rootView, id);
      if (settingsBuildDate == null) {
        break missingId;
      }

      id = R.id.settingsChangeAgency;
      MaterialButton settingsChangeAgency = ViewBindings.findChildViewById(rootView, id);
      if (settingsChangeAgency == null) {
        break missingId;
      }

      id = R.id.settingsCheckUpdate;
      AppCompatButton settingsCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (settingsCheckUpdate == null) {
        break missingId;
      }

      id = R.id.settingsHeader;
      // Looked up as a plain View, because it is turned into a nested binding below instead of
      // being stored directly.
      View settingsHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsHeader == null) {
        break missingId;
      }
      // Only this nested binding is kept; the raw header view is not stored in any field.
      ViewSharedHeaderBinding binding_settingsHeader = ViewSharedHeaderBinding.bind(settingsHeader);

      id = R.id.settingsKeepSignedIn;
      SwitchMaterial settingsKeepSignedIn = ViewBindings.findChildViewById(rootView, id);
      if (settingsKeepSignedIn == null) {
        break missingId;
      }

      id = R.id.settingsNeedsReviewItems;
      LinearLayout settingsNeedsReviewItems = ViewBindings.findChildViewById(rootView, id);
      if (settingsNeedsReviewItems == null) {
        break missingId;
      }

      id = R.id.settingsNeedsReviewSection;
      MaterialCardView settingsNeedsReviewSection = ViewBindings.findChildViewById(rootView, id);
      if (settingsNeedsReviewSection == null) {
        break missingId;
      }

      id = R.id.settingsProblemReport;
      Button settingsProblemReport = ViewBindings.findChildViewById(rootView, id);
      if (settingsProblemReport == null) {
        break missingId;
      }

      id = R.id.settingsProblemResult;
      TextView settingsProblemResult = ViewBindings.findChildViewById(rootView, id);
      if (settingsProblemResult == null) {
        break missingId;
      }

      id = R.id.settingsScroll;
      NestedScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.settingsSync;
      MaterialButton settingsSync = ViewBindings.findChildViewById(rootView, id);
      if (settingsSync == null) {
        break missingId;
      }

      id = R.id.settingsUnsentStatus;
      TextView settingsUnsentStatus = ViewBindings.findChildViewById(rootView, id);
      if (settingsUnsentStatus == null) {
        break missingId;
      }

      id = R.id.settingsUpdateNow;
      MaterialButton settingsUpdateNow = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateNow == null) {
        break missingId;
      }

      id = R.id.settingsUpdateProgress;
      ProgressBar settingsUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateProgress == null) {
        break missingId;
      }

      id = R.id.settingsUpdateProgressText;
      TextView settingsUpdateProgressText = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateProgressText == null) {
        break missingId;
      }

      id = R.id.settingsUpdateResult;
      TextView settingsUpdateResult = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateResult == null) {
        break missingId;
      }

      id = R.id.settingsUpdateSafety;
      TextView settingsUpdateSafety = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateSafety == null) {
        break missingId;
      }

      id = R.id.settingsVersionCode;
      TextView settingsVersionCode = ViewBindings.findChildViewById(rootView, id);
      if (settingsVersionCode == null) {
        break missingId;
      }

      id = R.id.settingsVersionName;
      TextView settingsVersionName = ViewBindings.findChildViewById(rootView, id);
      if (settingsVersionName == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded. The cast requires the layout's root to be
      // a LinearLayout; otherwise a ClassCastException is thrown here.
      return new ActivitySettingsBinding((LinearLayout) rootView, settingsAgencyAddress,
          settingsBuildDate, settingsChangeAgency, settingsCheckUpdate, binding_settingsHeader,
          settingsKeepSignedIn, settingsNeedsReviewItems, settingsNeedsReviewSection,
          settingsProblemReport, settingsProblemResult, settingsScroll, settingsSync,
          settingsUnsentStatus, settingsUpdateNow, settingsUpdateProgress,
          settingsUpdateProgressText, settingsUpdateResult, settingsUpdateSafety,
          settingsVersionCode, settingsVersionName);
    }
    // Turns the last tried id into its full resource name. For example, if settingsSync was
    // missing, id equals R.id.settingsSync, and the message ends with that entry's name in the
    // package:id/settingsSync form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups after the missing one are never tried, so when several views are absent only the
    // first one in the order above is reported.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
