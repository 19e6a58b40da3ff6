/*
 * Binds the visit item layout, a LinearLayout root with twenty named child views among them a
 * MaterialCardView, to typed public fields, so callers can fill text and wire buttons without
 * lookups. Both inflate overloads create the layout and then call bind, which resolves the
 * children one by one in alphabetical order. bind throws a NullPointerException naming the first
 * absent child. Only after all twenty are found does bind call the private constructor, so every
 * field of a returned binding is non-null and tied to that one view tree.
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
import com.google.android.material.card.MaterialCardView;

import us.dralemex.caregiver.R;

/**
 * The root is a LinearLayout and visitCard is one of its descendants, so getRoot returns the outer
 * layout, not the card.
 */
public final class ItemVisitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so any view class under this id satisfies bind.
   */
  @NonNull
  public final View visitAccent;

  @NonNull
  public final TextView visitActionState;

  @NonNull
  public final TextView visitAddress;

  @NonNull
  public final MaterialCardView visitCard;

  @NonNull
  public final TextView visitChevron;

  @NonNull
  public final TextView visitClient;

  @NonNull
  public final TextView visitClockSummary;

  /**
   * All seven MaterialButtons are required. A layout that drops any one of them makes bind throw,
   * whatever visibility the layout would have given it.
   */
  @NonNull
  public final MaterialButton visitCompleteAction;

  @NonNull
  public final LinearLayout visitContent;

  @NonNull
  public final TextView visitDateHeader;

  @NonNull
  public final LinearLayout visitDetails;

  @NonNull
  public final MaterialButton visitIncidentAction;

  @NonNull
  public final MaterialButton visitNotesAction;

  @NonNull
  public final MaterialButton visitPauseAction;

  @NonNull
  public final MaterialButton visitPrimaryAction;

  @NonNull
  public final MaterialButton visitResumeAction;

  @NonNull
  public final TextView visitService;

  @NonNull
  public final TextView visitState;

  @NonNull
  public final MaterialButton visitTasksAction;

  @NonNull
  public final TextView visitTime;

  /**
   * Many parameters share a type: nine TextViews, seven MaterialButtons and two LinearLayouts.
   * The call in bind must keep this exact order, because a swap between same-typed arguments still
   * compiles and binds the wrong view.
   */
  private ItemVisitBinding(@NonNull LinearLayout rootView, @NonNull View visitAccent,
      @NonNull TextView visitActionState, @NonNull TextView visitAddress,
      @NonNull MaterialCardView visitCard, @NonNull TextView visitChevron,
      @NonNull TextView visitClient, @NonNull TextView visitClockSummary,
      @NonNull MaterialButton visitCompleteAction, @NonNull LinearLayout visitContent,
      @NonNull TextView visitDateHeader, @NonNull LinearLayout visitDetails,
      @NonNull MaterialButton visitIncidentAction, @NonNull MaterialButton visitNotesAction,
      @NonNull MaterialButton visitPauseAction, @NonNull MaterialButton visitPrimaryAction,
      @NonNull MaterialButton visitResumeAction, @NonNull TextView visitService,
      @NonNull TextView visitState, @NonNull MaterialButton visitTasksAction,
      @NonNull TextView visitTime) {
    // Assignment only: the constructor does no checks of its own and relies on bind having found
    // every view.
    this.rootView = rootView;
    this.visitAccent = visitAccent;
    this.visitActionState = visitActionState;
    this.visitAddress = visitAddress;
    this.visitCard = visitCard;
    this.visitChevron = visitChevron;
    this.visitClient = visitClient;
    this.visitClockSummary = visitClockSummary;
    this.visitCompleteAction = visitCompleteAction;
    this.visitContent = visitContent;
    this.visitDateHeader = visitDateHeader;
    this.visitDetails = visitDetails;
    this.visitIncidentAction = visitIncidentAction;
    this.visitNotesAction = visitNotesAction;
    this.visitPauseAction = visitPauseAction;
    this.visitPrimaryAction = visitPrimaryAction;
    this.visitResumeAction = visitResumeAction;
    this.visitService = visitService;
    this.visitState = visitState;
    this.visitTasksAction = visitTasksAction;
    this.visitTime = visitTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Both overloads end in bind, so the same checks apply with or without a parent. Here the
   * inflated root gets no parent layout params and is returned unattached.
   */
  @NonNull
  public static ItemVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, supplies layout params only. False makes the inflater return the item
    // root itself, which is what bind needs, and the addView below needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also accepts a root inflated elsewhere, as long as it is a LinearLayout that contains all
   * twenty ids below it.
   */
  @NonNull
  public static ItemVisitBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so a break leaves id on the view that failed. A
    // missing visitTasksAction, the nineteenth of twenty, means the first eighteen lookups
    // succeeded and the message names visitTasksAction.
    missingId: {
      id = R.id.visitAccent;
      View visitAccent = ViewBindings.findChildViewById(rootView, id);
      if (visitAccent == null) {
        break missingId;
      }

      id = R.id.visitActionState;
      TextView visitActionState = ViewBindings.findChildViewById(rootView, id);
      if (visitActionState == null) {
        break missingId;
      }

      id = R.id.visitAddress;
      TextView visitAddress = ViewBindings.findChildViewById(rootView, id);
      if (visitAddress == null) {
        break missingId;
      }

      id = R.id.visitCard;
      // Typed lookups cast on assignment, so a view of the wrong class under an id such as
      // visitCard raises ClassCastException instead of the missing-view message.
      MaterialCardView visitCard = ViewBindings.findChildViewById(rootView, id);
      if (visitCard == null) {
        break missingId;
      }

      id = R.id.visitChevron;
      TextView visitChevron = ViewBindings.findChildViewById(rootView, id);
      if (visitChevron == null) {
        break missingId;
      }

      id = R.id.visitClient;
      TextView visitClient = ViewBindings.findChildViewById(rootView, id);
      if (visitClient == null) {
        break missingId;
      }

      id = R.id.visitClockSummary;
      TextView visitClockSummary = ViewBindings.findChildViewById(rootView, id);
      if (visitClockSummary == null) {
        break missingId;
      }

      id = R.id.visitCompleteAction;
      MaterialButton visitCompleteAction = ViewBindings.findChildViewById(rootView, id);
      if (visitCompleteAction == null) {
        break missingId;
      }

      id = R.id.visitContent;
      LinearLayout visitContent = ViewBindings.findChildViewById(rootView, id);
      if (visitContent == null) {
        break missingId;
      }

      id = R.id.visitDateHeader;
      TextView visitDateHeader = ViewBindings.findChildViewById(rootView, id);
      if (visitDateHeader == null) {
        break missingId;
      }

      id = R.id.visitDetails;
      LinearLayout visitDetails = ViewBindings.findChildViewById(rootView, id);
      if (visitDetails == null) {
        break missingId;
      }

      id = R.id.visitIncidentAction;
      MaterialButton visitIncidentAction = ViewBindings.findChildViewById(rootView, id);
      if (visitIncidentAction == null) {
        break missingId;
      }

      id = R.id.visitNotesAction;
      MaterialButton visitNotesAction = ViewBindings.findChildViewById(rootView, id);
      if (visitNotesAction == null) {
        break missingId;
      }

      id = R.id.visitPauseAction;
      MaterialButton visitPauseAction = ViewBindings.findChildViewById(rootView, id);
      if (visitPauseAction == null) {
        break missingId;
      }

      id = R.id.visitPrimaryAction;
      MaterialButton visitPrimaryAction = ViewBindings.findChildViewById(rootView, id);
      if (visitPrimaryAction == null) {
        break missingId;
      }

      id = R.id.visitResumeAction;
      MaterialButton visitResumeAction = ViewBindings.findChildViewById(rootView, id);
      if (visitResumeAction == null) {
        break missingId;
      }

      id = R.id.visitService;
      TextView visitService = ViewBindings.findChildViewById(rootView, id);
      if (visitService == null) {
        break missingId;
      }

      id = R.id.visitState;
      TextView visitState = ViewBindings.findChildViewById(rootView, id);
      if (visitState == null) {
        break missingId;
      }

      id = R.id.visitTasksAction;
      MaterialButton visitTasksAction = ViewBindings.findChildViewById(rootView, id);
      if (visitTasksAction == null) {
        break missingId;
      }

      id = R.id.visitTime;
      TextView visitTime = ViewBindings.findChildViewById(rootView, id);
      if (visitTime == null) {
        break missingId;
      }

      // Arguments go in the same order as the fields are searched, which matches the constructor's
      // parameter list. The cast of the root to LinearLayout happens only after every child was
      // found.
      return new ItemVisitBinding((LinearLayout) rootView, visitAccent, visitActionState,
          visitAddress, visitCard, visitChevron, visitClient, visitClockSummary,
          visitCompleteAction, visitContent, visitDateHeader, visitDetails, visitIncidentAction,
          visitNotesAction, visitPauseAction, visitPrimaryAction, visitResumeAction, visitService,
          visitState, visitTasksAction, visitTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name, for example "Missing required view with ID:
    // us.dralemex.caregiver:id/visitTime".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
