/*
 * Holds typed references to the views of the visit screen's layout, all found by id under one
 * LinearLayout root, plus a nested binding for the shared header. An instance comes either from
 * inflate, which inflates R.layout.activity_visit, optionally attaches it and then calls bind, or
 * from bind called directly on a view already inflated from that layout. bind looks up each id in
 * a fixed order and either returns a holder whose view fields are all non-null or throws a
 * NullPointerException naming the first id it could not find. The header is bound last, after
 * every direct view has been found, by handing its view to ViewSharedHeaderBinding.bind.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import us.dralemex.caregiver.R;
import us.dralemex.caregiver.ui.SignaturePadView;

/**
 * The constructor is private, so instances come only from bind, and every field is final, so one
 * instance stays tied to the single view tree it was built from.
 */
public final class ActivityVisitBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same view given to bind, cast to
   * LinearLayout there, so a layout whose root is another type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView vActionCard;

  @NonNull
  public final TextView vActionState;

  @NonNull
  public final LinearLayout vActiveActions;

  @NonNull
  public final TextView vAddress;

  @NonNull
  public final TextView vBanner;

  @NonNull
  public final MaterialButton vBreakEnd;

  @NonNull
  public final MaterialButton vBreakStart;

  /**
   * One of two fields typed to the app's own SignaturePadView; the view declared for this id must
   * be that class, or the assignment from the lookup in bind fails with ClassCastException instead
   * of the missing-view error.
   */
  @NonNull
  public final SignaturePadView vCaregiverSignature;

  @NonNull
  public final ImageView vCaregiverSignaturePhoto;

  @NonNull
  public final MaterialButton vClearCaregiver;

  @NonNull
  public final MaterialButton vClearClient;

  @NonNull
  public final TextView vClient;

  @NonNull
  public final SignaturePadView vClientSignature;

  @NonNull
  public final MaterialButton vClockIn;

  @NonNull
  public final MaterialButton vClockOut;

  @NonNull
  public final TextView vClockOutStatus;

  @NonNull
  public final MaterialButton vCompleteShift;

  @NonNull
  public final MaterialButton vIncident;

  @NonNull
  public final TextView vInstructions;

  /**
   * Both radio buttons are looked up on their own below rootView even when they sit inside
   * vNoteKind, so callers can read or set each one directly without going through the group.
   */
  @NonNull
  public final RadioButton vKindMeeting;

  @NonNull
  public final RadioButton vKindVisit;

  @NonNull
  public final RadioGroup vNoteKind;

  @NonNull
  public final TextView vNoteKindWhy;

  @NonNull
  public final TextInputEditText vNotes;

  @NonNull
  public final MaterialCardView vNotesCard;

  @NonNull
  public final MaterialButton vRemoveCaregiverSignaturePhoto;

  @NonNull
  public final MaterialButton vRemoveSignaturePhoto;

  @NonNull
  public final MaterialButton vSaveNote;

  @NonNull
  public final ScrollView vScroll;

  @NonNull
  public final TextView vSignatureHeading;

  @NonNull
  public final ImageView vSignaturePhoto;

  @NonNull
  public final TextView vSignatureWhy;

  @NonNull
  public final MaterialCardView vSignaturesCard;

  @NonNull
  public final MaterialButton vTakeCaregiverSignaturePhoto;

  @NonNull
  public final MaterialButton vTakeSignaturePhoto;

  @NonNull
  public final MaterialButton vTasks;

  @NonNull
  public final MaterialButton vTransportArrive;

  @NonNull
  public final TextView vTransportLast;

  @NonNull
  public final TextView vTransportNotice;

  @NonNull
  public final TextView vTransportQueued;

  @NonNull
  public final MaterialButton vTransportStart;

  @NonNull
  public final TextView vTransportVa;

  @NonNull
  public final MaterialButton vVisitNotes;

  @NonNull
  public final TextView vWhen;

  @NonNull
  public final MaterialButton vWrapUpBack;

  /**
   * A binding object rather than a view: the header's inner views are reached through it, and bind
   * builds it from the view whose id is visitHeader.
   */
  @NonNull
  public final ViewSharedHeaderBinding visitHeader;

  /**
   * Arguments are positional and many share a type, so swapping two TextView or MaterialButton
   * arguments in bind's call would still compile but wire a field to the wrong view; the
   * constructor stores them without checks because bind has already rejected nulls.
   */
  private ActivityVisitBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView vActionCard, @NonNull TextView vActionState,
      @NonNull LinearLayout vActiveActions, @NonNull TextView vAddress, @NonNull TextView vBanner,
      @NonNull MaterialButton vBreakEnd, @NonNull MaterialButton vBreakStart,
      @NonNull SignaturePadView vCaregiverSignature, @NonNull ImageView vCaregiverSignaturePhoto,
      @NonNull MaterialButton vClearCaregiver, @NonNull MaterialButton vClearClient,
      @NonNull TextView vClient, @NonNull SignaturePadView vClientSignature,
      @NonNull MaterialButton vClockIn, @NonNull MaterialButton vClockOut,
      @NonNull TextView vClockOutStatus, @NonNull MaterialButton vCompleteShift,
      @NonNull MaterialButton vIncident, @NonNull TextView vInstructions,
      @NonNull RadioButton vKindMeeting, @NonNull RadioButton vKindVisit,
      @NonNull RadioGroup vNoteKind, @NonNull TextView vNoteKindWhy,
      @NonNull TextInputEditText vNotes, @NonNull MaterialCardView vNotesCard,
      @NonNull MaterialButton vRemoveCaregiverSignaturePhoto,
      @NonNull MaterialButton vRemoveSignaturePhoto, @NonNull MaterialButton vSaveNote,
      @NonNull ScrollView vScroll, @NonNull TextView vSignatureHeading,
      @NonNull ImageView vSignaturePhoto, @NonNull TextView vSignatureWhy,
      @NonNull MaterialCardView vSignaturesCard,
      @NonNull MaterialButton vTakeCaregiverSignaturePhoto,
      @NonNull MaterialButton vTakeSignaturePhoto, @NonNull MaterialButton vTasks,
      @NonNull MaterialButton vTransportArrive, @NonNull TextView vTransportLast,
      @NonNull TextView vTransportNotice, @NonNull TextView vTransportQueued,
      @NonNull MaterialButton vTransportStart, @NonNull TextView vTransportVa,
      @NonNull MaterialButton vVisitNotes, @NonNull TextView vWhen,
      @NonNull MaterialButton vWrapUpBack, @NonNull ViewSharedHeaderBinding visitHeader) {
    this.rootView = rootView;
    this.vActionCard = vActionCard;
    this.vActionState = vActionState;
    this.vActiveActions = vActiveActions;
    this.vAddress = vAddress;
    this.vBanner = vBanner;
    this.vBreakEnd = vBreakEnd;
    this.vBreakStart = vBreakStart;
    this.vCaregiverSignature = vCaregiverSignature;
    this.vCaregiverSignaturePhoto = vCaregiverSignaturePhoto;
    this.vClearCaregiver = vClearCaregiver;
    this.vClearClient = vClearClient;
    this.vClient = vClient;
    this.vClientSignature = vClientSignature;
    this.vClockIn = vClockIn;
    this.vClockOut = vClockOut;
    this.vClockOutStatus = vClockOutStatus;
    this.vCompleteShift = vCompleteShift;
    this.vIncident = vIncident;
    this.vInstructions = vInstructions;
    this.vKindMeeting = vKindMeeting;
    this.vKindVisit = vKindVisit;
    this.vNoteKind = vNoteKind;
    this.vNoteKindWhy = vNoteKindWhy;
    this.vNotes = vNotes;
    this.vNotesCard = vNotesCard;
    this.vRemoveCaregiverSignaturePhoto = vRemoveCaregiverSignaturePhoto;
    this.vRemoveSignaturePhoto = vRemoveSignaturePhoto;
    this.vSaveNote = vSaveNote;
    this.vScroll = vScroll;
    this.vSignatureHeading = vSignatureHeading;
    this.vSignaturePhoto = vSignaturePhoto;
    this.vSignatureWhy = vSignatureWhy;
    this.vSignaturesCard = vSignaturesCard;
    this.vTakeCaregiverSignaturePhoto = vTakeCaregiverSignaturePhoto;
    this.vTakeSignaturePhoto = vTakeSignaturePhoto;
    this.vTasks = vTasks;
    this.vTransportArrive = vTransportArrive;
    this.vTransportLast = vTransportLast;
    this.vTransportNotice = vTransportNotice;
    this.vTransportQueued = vTransportQueued;
    this.vTransportStart = vTransportStart;
    this.vTransportVa = vTransportVa;
    this.vVisitNotes = vVisitNotes;
    this.vWhen = vWhen;
    this.vWrapUpBack = vWrapUpBack;
    this.visitHeader = visitHeader;
  }

  /**
   * Returns the root given to bind, which for inflate is the freshly inflated view whether or not
   * it was attached to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's own layout_ attributes have no parent to build LayoutParams from
   * and are dropped; use the three-argument form when they matter.
   */
  @NonNull
  public static ActivityVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's LayoutParams can be built; attachment is done by
    // hand below because inflating with attach set to true returns the parent instead of the
    // inflated root.
    View root = inflater.inflate(R.layout.activity_visit, parent, false);
    // Passing true requires a non-null parent, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens first, so if bind then throws for a missing view, root has already been
    // added to parent.
    return bind(root);
  }

  /**
   * If several ids are missing, only the first in check order is reported: with both vBanner and
   * vTasks absent, the message names vBanner because its check comes earlier.
   */
  @NonNull
  public static ActivityVisitBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's id.
    int id;
    // A break jumps past the return to the throw at the end, so returning from inside this block
    // is the only way to skip the exception.
    missingId: {
      // Each step sets id before its lookup, so when a check breaks out, id names exactly the view
      // that was not found.
      id = R.id.vActionCard;
      // findChildViewById searches the views below rootView and returns null when none has the id;
      // the result type comes from the variable it is assigned to.
      MaterialCardView vActionCard = ViewBindings.findChildViewById(rootView, id);
      if (vActionCard == null) {
        break missingId;
      }

      id = R.id.vActionState;
      TextView vActionState = ViewBindings.findChildViewById(rootView, id);
      if (vActionState == null) {
        break missingId;
      }

      id = R.id.vActiveActions;
      LinearLayout vActiveActions = ViewBindings.findChildViewById(rootView, id);
      if (vActiveActions == null) {
        break missingId;
      }

      id = R.id.vAddress;
      TextView vAddress = ViewBindings.findChildViewById(rootView, id);
      if (vAddress == null) {
        break missingId;
      }

      id = R.id.vBanner;
      TextView vBanner = ViewBindings.findChildViewById(rootView, id);
      if (vBanner == null) {
        break missingId;
      }

      id = R.id.vBreakEnd;
      MaterialButton vBreakEnd = ViewBindings.findChildViewById(rootView, id);
      if (vBreakEnd == null) {
        break missingId;
      }

      id = R.id.vBreakStart;
      MaterialButton vBreakStart = ViewBindings.findChildViewById(rootView, id);
      if (vBreakStart == null) {
        break missingId;
      }

      id = R.id.vCaregiverSignature;
      SignaturePadView vCaregiverSignature = ViewBindings.findChildViewById(rootView, id);
      if (vCaregiverSignature == null) {
        break missingId;
      }

      id = R.id.vCaregiverSignaturePhoto;
      ImageView vCaregiverSignaturePhoto = ViewBindings.findChildViewById(rootView, id);
      if (vCaregiverSignaturePhoto == null) {
        break missingId;
      }

      id = R.id.vClearCaregiver;
      MaterialButton vClearCaregiver = ViewBindings.findChildViewById(rootView, id);
      if (vClearCaregiver == null) {
        break missingId;
      }

      id = R.id.vClearClient;
      MaterialButton vClearClient = ViewBindings.findChildViewById(rootView, id);
      if (vClearClient == null) {
        break missingId;
      }

      id = R.id.vClient;
      TextView vClient = ViewBindings.findChildViewById(rootView, id);
      if (vClient == null) {
        break missingId;
      }

      id = R.id.vClientSignature;
      SignaturePadView vClientSignature = ViewBindings.findChildViewById(rootView, id);
      if (vClientSignature == null) {
        break missingId;
      }

      id = R.id.vClockIn;
      MaterialButton vClockIn = ViewBindings.findChildViewById(rootView, id);
      if (vClockIn == null) {
        break missingId;
      }

      id = R.id.vClockOut;
      MaterialButton vClockOut = ViewBindings.findChildViewById(rootView, id);
      if (vClockOut == null) {
        break missingId;
      }

      id = R.id.vClockOutStatus;
      TextView vClockOutStatus = ViewBindings.findChildViewById(rootView, id);
      if (vClockOutStatus == null) {
        break missingId;
      }

      id = R.id.vCompleteShift;
      MaterialButton vCompleteShift = ViewBindings.findChildViewById(rootView, id);
      if (vCompleteShift == null) {
        break missingId;
      }

      id = R.id.vIncident;
      MaterialButton vIncident = ViewBindings.findChildViewById(rootView, id);
      if (vIncident == null) {
        break missingId;
      }

      id = R.id.vInstructions;
      TextView vInstructions = ViewBindings.findChildViewById(rootView, id);
      if (vInstructions == null) {
        break missingId;
      }

      id = R.id.vKindMeeting;
      RadioButton vKindMeeting = ViewBindings.findChildViewById(rootView, id);
      if (vKindMeeting == null) {
        break missingId;
      }

      id = R.id.vKindVisit;
      RadioButton vKindVisit = ViewBindings.findChildViewById(rootView, id);
      if (vKindVisit == null) {
        break missingId;
      }

      id = R.id.vNoteKind;
      // The group is checked after both of its buttons, so a layout missing the buttons reports
      // vKindMeeting first, not vNoteKind.
      RadioGroup vNoteKind = ViewBindings.findChildViewById(rootView, id);
      if (vNoteKind == null) {
        break missingId;
      }

      id = R.id.vNoteKindWhy;
      TextView vNoteKindWhy = ViewBindings.findChildViewById(rootView, id);
      if (vNoteKindWhy == null) {
        break missingId;
      }

      id = R.id.vNotes;
      TextInputEditText vNotes = ViewBindings.findChildViewById(rootView, id);
      if (vNotes == null) {
        break missingId;
      }

      id = R.id.vNotesCard;
      MaterialCardView vNotesCard = ViewBindings.findChildViewById(rootView, id);
      if (vNotesCard == null) {
        break missingId;
      }

      id = R.id.vRemoveCaregiverSignaturePhoto;
      MaterialButton vRemoveCaregiverSignaturePhoto = ViewBindings.findChildViewById(rootView, id);
      if (vRemoveCaregiverSignaturePhoto == null) {
        break missingId;
      }

      id = R.id.vRemoveSignaturePhoto;
      MaterialButton vRemoveSignaturePhoto = ViewBindings.findChildViewById(rootView, id);
      if (vRemoveSignaturePhoto == null) {
        break missingId;
      }

      id = R.id.vSaveNote;
      MaterialButton vSaveNote = ViewBindings.findChildViewById(rootView, id);
      if (vSaveNote == null) {
        break missingId;
      }

      id = R.id.vScroll;
      ScrollView vScroll = ViewBindings.findChildViewById(rootView, id);
      if (vScroll == null) {
        break missingId;
      }

      id = R.id.vSignatureHeading;
      TextView vSignatureHeading = ViewBindings.findChildViewById(rootView, id);
      if (vSignatureHeading == null) {
        break missingId;
      }

      id = R.id.vSignaturePhoto;
      ImageView vSignaturePhoto = ViewBindings.findChildViewById(rootView, id);
      if (vSignaturePhoto == null) {
        break missingId;
      }

      id = R.id.vSignatureWhy;
      TextView vSignatureWhy = ViewBindings.findChildViewById(rootView, id);
      if (vSignatureWhy == null) {
        break missingId;
      }

      id = R.id.vSignaturesCard;
      MaterialCardView vSignaturesCard = ViewBindings.findChildViewById(rootView, id);
      if (vSignaturesCard == null) {
        break missingId;
      }

      id = R.id.vTakeCaregiverSignaturePhoto;
      MaterialButton vTakeCaregiverSignaturePhoto = ViewBindings.findChildViewById(rootView, id);
      if (vTakeCaregiverSignaturePhoto == null) {
        break missingId;
      }

      id = R.id.vTakeSignaturePhoto;
      MaterialButton vTakeSignaturePhoto = ViewBindings.findChildViewById(rootView, id);
      if (vTakeSignaturePhoto == null) {
        break missingId;
      }

      id = R.id.vTasks;
      MaterialButton vTasks = ViewBindings.findChildViewById(rootView, id);
      if (vTasks == null) {
        break missingId;
      }

      id = R.id.vTransportArrive;
      MaterialButton vTransportArrive = ViewBindings.findChildViewById(rootView, id);
      if (vTransportArrive == null) {
        break missingId;
      }

      id = R.id.vTransportLast;
      TextView vTransportLast = ViewBindings.findChildViewById(rootView, id);
      if (vTransportLast == null) {
        break missingId;
      }

      id = R.id.vTransportNotice;
      TextView vTransportNotice = ViewBindings.findChildViewById(rootView, id);
      if (vTransportNotice == null) {
        break missingId;
      }

      id = R.id.vTransportQueued;
      TextView vTransportQueued = ViewBindings.findChildViewById(rootView, id);
      if (vTransportQueued == null) {
        break missingId;
      }

      id = R.id.vTransportStart;
      MaterialButton vTransportStart = ViewBindings.findChildViewById(rootView, id);
      if (vTransportStart == null) {
        break missingId;
      }

      id = R.id.vTransportVa;
      TextView vTransportVa = ViewBindings.findChildViewById(rootView, id);
      if (vTransportVa == null) {
        break missingId;
      }

      id = R.id.vVisitNotes;
      MaterialButton vVisitNotes = ViewBindings.findChildViewById(rootView, id);
      if (vVisitNotes == null) {
        break missingId;
      }

      id = R.id.vWhen;
      TextView vWhen = ViewBindings.findChildViewById(rootView, id);
      if (vWhen == null) {
        break missingId;
      }

      id = R.id.vWrapUpBack;
      MaterialButton vWrapUpBack = ViewBindings.findChildViewById(rootView, id);
      if (vWrapUpBack == null) {
        break missingId;
      }

      id = R.id.visitHeader;
      // Kept as a plain View because its inner views are checked by the header's own bind, not
      // here.
      View visitHeader = ViewBindings.findChildViewById(rootView, id);
      if (visitHeader == null) {
        break missingId;
      }
      // Nothing here catches a failure from the header's bind, so any exception it throws passes
      // out of this method unchanged.
      ViewSharedHeaderBinding binding_visitHeader = ViewSharedHeaderBinding.bind(visitHeader);

      // The cast happens only after every lookup has succeeded, so a root of the wrong type with
      // all ids present fails here with ClassCastException rather than the missing-view exception.
      return new ActivityVisitBinding((LinearLayout) rootView, vActionCard, vActionState,
          vActiveActions, vAddress, vBanner, vBreakEnd, vBreakStart, vCaregiverSignature,
          vCaregiverSignaturePhoto, vClearCaregiver, vClearClient, vClient, vClientSignature,
          vClockIn, vClockOut, vClockOutStatus, vCompleteShift, vIncident, vInstructions,
          vKindMeeting, vKindVisit, vNoteKind, vNoteKindWhy, vNotes, vNotesCard,
          vRemoveCaregiverSignaturePhoto, vRemoveSignaturePhoto, vSaveNote, vScroll,
          vSignatureHeading, vSignaturePhoto, vSignatureWhy, vSignaturesCard,
          vTakeCaregiverSignaturePhoto, vTakeSignaturePhoto, vTasks, vTransportArrive,
          vTransportLast, vTransportNotice, vTransportQueued, vTransportStart, vTransportVa,
          vVisitNotes, vWhen, vWrapUpBack, binding_visitHeader);
    }
    // Reached only through a break; getResourceName turns the id into its full name, so a missing
    // vBanner gives a message like "Missing required view with ID:
    // us.dralemex.caregiver:id/vBanner".
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
