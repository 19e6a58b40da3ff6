/*
 * Holds typed, non-null references to the incident layout's views. These are text inputs, two
 * grids, three photo frames, a signature pad, buttons and labels, plus the shared header passed to
 * its own binding class. Either inflate overload builds the view tree from the layout resource and
 * passes its root to bind. bind looks up every view by ID and calls the private constructor only
 * when all are present. The first absent ID in bind's lookup order is reported in a
 * NullPointerException, so callers never receive a partly filled binding.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import us.dralemex.caregiver.R;
import us.dralemex.caregiver.ui.SignaturePadView;

public final class ActivityIncidentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText iAction;

  @NonNull
  public final TextView iBanner;

  /**
   * AppCompatButton, unlike the MaterialButton fields, so the view with this ID must be an
   * AppCompatButton or a subclass of it.
   */
  @NonNull
  public final AppCompatButton iCancel;

  @NonNull
  public final MaterialButton iClearSignature;

  @NonNull
  public final TextInputEditText iDate;

  @NonNull
  public final TextInputEditText iDescription;

  @NonNull
  public final TextInputEditText iLocation;

  @NonNull
  public final FrameLayout iPhotoOne;

  @NonNull
  public final FrameLayout iPhotoThree;

  @NonNull
  public final FrameLayout iPhotoTwo;

  @NonNull
  public final GridLayout iSeverityGrid;

  @NonNull
  public final TextView iSignHere;

  /**
   * SignaturePadView comes from the app's ui package; bind requires the view with this ID to be
   * that class or a subclass.
   */
  @NonNull
  public final SignaturePadView iSignature;

  @NonNull
  public final MaterialButton iSubmit;

  @NonNull
  public final TextInputEditText iTime;

  @NonNull
  public final TextView iTimeLabel;

  @NonNull
  public final GridLayout iTypeGrid;

  @NonNull
  public final TextInputEditText iWitness;

  @NonNull
  public final ViewSharedHeaderBinding incidentHeader;

  /**
   * Twenty parameters, six of type TextInputEditText and three FrameLayouts, so passing two
   * same-typed arguments in swapped order would compile and misassign the fields.
   */
  private ActivityIncidentBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText iAction, @NonNull TextView iBanner,
      @NonNull AppCompatButton iCancel, @NonNull MaterialButton iClearSignature,
      @NonNull TextInputEditText iDate, @NonNull TextInputEditText iDescription,
      @NonNull TextInputEditText iLocation, @NonNull FrameLayout iPhotoOne,
      @NonNull FrameLayout iPhotoThree, @NonNull FrameLayout iPhotoTwo,
      @NonNull GridLayout iSeverityGrid, @NonNull TextView iSignHere,
      @NonNull SignaturePadView iSignature, @NonNull MaterialButton iSubmit,
      @NonNull TextInputEditText iTime, @NonNull TextView iTimeLabel,
      @NonNull GridLayout iTypeGrid, @NonNull TextInputEditText iWitness,
      @NonNull ViewSharedHeaderBinding incidentHeader) {
    this.rootView = rootView;
    this.iAction = iAction;
    this.iBanner = iBanner;
    this.iCancel = iCancel;
    this.iClearSignature = iClearSignature;
    this.iDate = iDate;
    this.iDescription = iDescription;
    this.iLocation = iLocation;
    this.iPhotoOne = iPhotoOne;
    this.iPhotoThree = iPhotoThree;
    this.iPhotoTwo = iPhotoTwo;
    this.iSeverityGrid = iSeverityGrid;
    this.iSignHere = iSignHere;
    this.iSignature = iSignature;
    this.iSubmit = iSubmit;
    this.iTime = iTime;
    this.iTimeLabel = iTimeLabel;
    this.iTypeGrid = iTypeGrid;
    this.iWitness = iWitness;
    this.incidentHeader = incidentHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncidentBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without parent layout params; the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncidentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so this call returns the inflated root itself; attaching is done by
    // addView just below when asked.
    View root = inflater.inflate(R.layout.activity_incident, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncidentBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // Each lookup sets id before searching, so a break here carries the absent view's ID out of
    // the block to the throw.
    missingId: {
      id = R.id.iAction;
      TextInputEditText iAction = ViewBindings.findChildViewById(rootView, id);
      if (iAction == null) {
        break missingId;
      }

      id = R.id.iBanner;
      TextView iBanner = ViewBindings.findChildViewById(rootView, id);
      if (iBanner == null) {
        break missingId;
      }

      id = R.id.iCancel;
      AppCompatButton iCancel = ViewBindings.findChildViewById(rootView, id);
      if (iCancel == null) {
        break missingId;
      }

      id = R.id.iClearSignature;
      MaterialButton iClearSignature = ViewBindings.findChildViewById(rootView, id);
      if (iClearSignature == null) {
        break missingId;
      }

      id = R.id.iDate;
      TextInputEditText iDate = ViewBindings.findChildViewById(rootView, id);
      if (iDate == null) {
        break missingId;
      }

      id = R.id.iDescription;
      TextInputEditText iDescription = ViewBindings.findChildViewById(rootView, id);
      if (iDescription == null) {
        break missingId;
      }

      id = R.id.iLocation;
      TextInputEditText iLocation = ViewBindings.findChildViewById(rootView, id);
      if (iLocation == null) {
        break missingId;
      }

      id = R.id.iPhotoOne;
      // Photo frames are looked up One, Three, Two, the name order used throughout, so if Two and
      // Three are both missing the message names iPhotoThree.
      FrameLayout iPhotoOne = ViewBindings.findChildViewById(rootView, id);
      if (iPhotoOne == null) {
        break missingId;
      }

      id = R.id.iPhotoThree;
      FrameLayout iPhotoThree = ViewBindings.findChildViewById(rootView, id);
      if (iPhotoThree == null) {
        break missingId;
      }

      id = R.id.iPhotoTwo;
      FrameLayout iPhotoTwo = ViewBindings.findChildViewById(rootView, id);
      if (iPhotoTwo == null) {
        break missingId;
      }

      id = R.id.iSeverityGrid;
      GridLayout iSeverityGrid = ViewBindings.findChildViewById(rootView, id);
      if (iSeverityGrid == null) {
        break missingId;
      }

      id = R.id.iSignHere;
      TextView iSignHere = ViewBindings.findChildViewById(rootView, id);
      if (iSignHere == null) {
        break missingId;
      }

      id = R.id.iSignature;
      // A view with this ID that is not a SignaturePadView passes the lookup and throws
      // ClassCastException on this assignment.
      SignaturePadView iSignature = ViewBindings.findChildViewById(rootView, id);
      if (iSignature == null) {
        break missingId;
      }

      id = R.id.iSubmit;
      MaterialButton iSubmit = ViewBindings.findChildViewById(rootView, id);
      if (iSubmit == null) {
        break missingId;
      }

      id = R.id.iTime;
      TextInputEditText iTime = ViewBindings.findChildViewById(rootView, id);
      if (iTime == null) {
        break missingId;
      }

      id = R.id.iTimeLabel;
      TextView iTimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (iTimeLabel == null) {
        break missingId;
      }

      id = R.id.iTypeGrid;
      GridLayout iTypeGrid = ViewBindings.findChildViewById(rootView, id);
      if (iTypeGrid == null) {
        break missingId;
      }

      id = R.id.iWitness;
      TextInputEditText iWitness = ViewBindings.findChildViewById(rootView, id);
      if (iWitness == null) {
        break missingId;
      }

      id = R.id.incidentHeader;
      View incidentHeader = ViewBindings.findChildViewById(rootView, id);
      if (incidentHeader == null) {
        break missingId;
      }
      // The header is looked up last, so its nested bind runs only after every other view was
      // found.
      ViewSharedHeaderBinding binding_incidentHeader = ViewSharedHeaderBinding.bind(incidentHeader);

      // The cast throws ClassCastException if the layout root is not a LinearLayout; arguments
      // follow lookup order, with the nested header binding in place of the raw header view.
      return new ActivityIncidentBinding((LinearLayout) rootView, iAction, iBanner, iCancel,
          iClearSignature, iDate, iDescription, iLocation, iPhotoOne, iPhotoThree, iPhotoTwo,
          iSeverityGrid, iSignHere, iSignature, iSubmit, iTime, iTimeLabel, iTypeGrid, iWitness,
          binding_incidentHeader);
    }
    // With the full resource name, the message reads Missing required view with ID: followed by a
    // package prefix and id/iWitness when that input is the one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
