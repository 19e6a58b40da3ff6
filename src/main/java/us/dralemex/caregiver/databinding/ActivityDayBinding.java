/*
 * Holds typed, non-null references to the views of the day screen layout in nineteen public fields
 * plus the private root. Either inflate overload builds the view tree from the layout resource and
 * passes its root to bind. bind looks up each view by ID in name order and hands the header and
 * bottom navigation views to their own binding classes. It calls the private constructor only once
 * all are found. The first missing ID stops the lookup and is reported in a NullPointerException,
 * so no partly filled binding is ever returned.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import us.dralemex.caregiver.R;

public final class ActivityDayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridLayout dayActionGrid;

  @NonNull
  public final Button dayBackgroundDismiss;

  @NonNull
  public final LinearLayout dayBackgroundNotice;

  @NonNull
  public final Button dayBackgroundSettings;

  @NonNull
  public final TextView dayBackgroundText;

  @NonNull
  public final ViewBottomNavBinding dayBottomNav;

  @NonNull
  public final TextView dayCompletedCount;

  @NonNull
  public final TextView dayEmpty;

  @NonNull
  public final ViewSharedHeaderBinding dayHeader;

  /**
   * This class sets no adapter or layout manager on the RecyclerView; it only exposes it.
   */
  @NonNull
  public final RecyclerView dayList;

  /**
   * Typed as MaterialButton rather than plain Button, so bind fails with ClassCastException if the
   * view with this ID is a plain Button.
   */
  @NonNull
  public final MaterialButton dayNeedsReviewSettings;

  @NonNull
  public final TextView dayRecentRange;

  @NonNull
  public final TextView dayRecentTitle;

  @NonNull
  public final TextView dayScheduleFreshness;

  @NonNull
  public final LinearLayout dayStats;

  @NonNull
  public final TextView daySyncStatus;

  @NonNull
  public final LinearLayout daySyncStatusContainer;

  @NonNull
  public final TextView dayTodayCount;

  @NonNull
  public final TextView dayWeekCount;

  /**
   * Private, so instances come only from bind; with twenty parameters, many of them TextView,
   * swapping two same-typed arguments would still compile and silently put a view in the wrong
   * field.
   */
  private ActivityDayBinding(@NonNull LinearLayout rootView, @NonNull GridLayout dayActionGrid,
      @NonNull Button dayBackgroundDismiss, @NonNull LinearLayout dayBackgroundNotice,
      @NonNull Button dayBackgroundSettings, @NonNull TextView dayBackgroundText,
      @NonNull ViewBottomNavBinding dayBottomNav, @NonNull TextView dayCompletedCount,
      @NonNull TextView dayEmpty, @NonNull ViewSharedHeaderBinding dayHeader,
      @NonNull RecyclerView dayList, @NonNull MaterialButton dayNeedsReviewSettings,
      @NonNull TextView dayRecentRange, @NonNull TextView dayRecentTitle,
      @NonNull TextView dayScheduleFreshness, @NonNull LinearLayout dayStats,
      @NonNull TextView daySyncStatus, @NonNull LinearLayout daySyncStatusContainer,
      @NonNull TextView dayTodayCount, @NonNull TextView dayWeekCount) {
    // Fields are final and assigned once here, so a binding keeps pointing at the tree it was
    // built from; a new tree needs a new bind call.
    this.rootView = rootView;
    this.dayActionGrid = dayActionGrid;
    this.dayBackgroundDismiss = dayBackgroundDismiss;
    this.dayBackgroundNotice = dayBackgroundNotice;
    this.dayBackgroundSettings = dayBackgroundSettings;
    this.dayBackgroundText = dayBackgroundText;
    this.dayBottomNav = dayBottomNav;
    this.dayCompletedCount = dayCompletedCount;
    this.dayEmpty = dayEmpty;
    this.dayHeader = dayHeader;
    this.dayList = dayList;
    this.dayNeedsReviewSettings = dayNeedsReviewSettings;
    this.dayRecentRange = dayRecentRange;
    this.dayRecentTitle = dayRecentTitle;
    this.dayScheduleFreshness = dayScheduleFreshness;
    this.dayStats = dayStats;
    this.daySyncStatus = daySyncStatus;
    this.daySyncStatusContainer = daySyncStatusContainer;
    this.dayTodayCount = dayTodayCount;
    this.dayWeekCount = dayWeekCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDayBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params from a parent are applied to the root and nothing is
    // attached; the caller adds the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; attaching is done by the addView call below so that bind
    // always receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.activity_day, parent, false);
    // With attachToParent true and a null parent, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDayBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // Every lookup assigns id first, so breaking out of this block leaves id on the view that was
    // absent and skips to the throw after it.
    missingId: {
      id = R.id.dayActionGrid;
      // The lookup is generic, so the assignment target decides the cast; a view with this ID but
      // of another class throws ClassCastException here rather than a NullPointerException.
      GridLayout dayActionGrid = ViewBindings.findChildViewById(rootView, id);
      if (dayActionGrid == null) {
        break missingId;
      }

      id = R.id.dayBackgroundDismiss;
      Button dayBackgroundDismiss = ViewBindings.findChildViewById(rootView, id);
      if (dayBackgroundDismiss == null) {
        break missingId;
      }

      id = R.id.dayBackgroundNotice;
      LinearLayout dayBackgroundNotice = ViewBindings.findChildViewById(rootView, id);
      if (dayBackgroundNotice == null) {
        break missingId;
      }

      id = R.id.dayBackgroundSettings;
      Button dayBackgroundSettings = ViewBindings.findChildViewById(rootView, id);
      if (dayBackgroundSettings == null) {
        break missingId;
      }

      id = R.id.dayBackgroundText;
      TextView dayBackgroundText = ViewBindings.findChildViewById(rootView, id);
      if (dayBackgroundText == null) {
        break missingId;
      }

      id = R.id.dayBottomNav;
      View dayBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (dayBottomNav == null) {
        break missingId;
      }
      // Bottom navigation is bound only after the earlier lookups succeed, so an absent
      // dayActionGrid is reported before any nested binding runs.
      ViewBottomNavBinding binding_dayBottomNav = ViewBottomNavBinding.bind(dayBottomNav);

      id = R.id.dayCompletedCount;
      TextView dayCompletedCount = ViewBindings.findChildViewById(rootView, id);
      if (dayCompletedCount == null) {
        break missingId;
      }

      id = R.id.dayEmpty;
      TextView dayEmpty = ViewBindings.findChildViewById(rootView, id);
      if (dayEmpty == null) {
        break missingId;
      }

      id = R.id.dayHeader;
      View dayHeader = ViewBindings.findChildViewById(rootView, id);
      if (dayHeader == null) {
        break missingId;
      }
      // Only the nested binding is stored; the raw header View is not kept in a field.
      ViewSharedHeaderBinding binding_dayHeader = ViewSharedHeaderBinding.bind(dayHeader);

      id = R.id.dayList;
      RecyclerView dayList = ViewBindings.findChildViewById(rootView, id);
      if (dayList == null) {
        break missingId;
      }

      id = R.id.dayNeedsReviewSettings;
      MaterialButton dayNeedsReviewSettings = ViewBindings.findChildViewById(rootView, id);
      if (dayNeedsReviewSettings == null) {
        break missingId;
      }

      id = R.id.dayRecentRange;
      TextView dayRecentRange = ViewBindings.findChildViewById(rootView, id);
      if (dayRecentRange == null) {
        break missingId;
      }

      id = R.id.dayRecentTitle;
      TextView dayRecentTitle = ViewBindings.findChildViewById(rootView, id);
      if (dayRecentTitle == null) {
        break missingId;
      }

      id = R.id.dayScheduleFreshness;
      TextView dayScheduleFreshness = ViewBindings.findChildViewById(rootView, id);
      if (dayScheduleFreshness == null) {
        break missingId;
      }

      id = R.id.dayStats;
      LinearLayout dayStats = ViewBindings.findChildViewById(rootView, id);
      if (dayStats == null) {
        break missingId;
      }

      id = R.id.daySyncStatus;
      TextView daySyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (daySyncStatus == null) {
        break missingId;
      }

      id = R.id.daySyncStatusContainer;
      LinearLayout daySyncStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (daySyncStatusContainer == null) {
        break missingId;
      }

      id = R.id.dayTodayCount;
      TextView dayTodayCount = ViewBindings.findChildViewById(rootView, id);
      if (dayTodayCount == null) {
        break missingId;
      }

      id = R.id.dayWeekCount;
      TextView dayWeekCount = ViewBindings.findChildViewById(rootView, id);
      if (dayWeekCount == null) {
        break missingId;
      }

      // Arguments follow the same order as the lookups and the constructor's parameters; the cast
      // on rootView throws ClassCastException if the layout root is not a LinearLayout.
      return new ActivityDayBinding((LinearLayout) rootView, dayActionGrid, dayBackgroundDismiss,
          dayBackgroundNotice, dayBackgroundSettings, dayBackgroundText, binding_dayBottomNav,
          dayCompletedCount, dayEmpty, binding_dayHeader, dayList, dayNeedsReviewSettings,
          dayRecentRange, dayRecentTitle, dayScheduleFreshness, dayStats, daySyncStatus,
          daySyncStatusContainer, dayTodayCount, dayWeekCount);
    }
    // Worked case: if the layout lacks dayWeekCount, all eighteen earlier lookups succeed, id
    // still holds R.id.dayWeekCount, and the message ends with id/dayWeekCount.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
