/*
 * Binds the five TextViews of the client card layout to typed fields, so callers reach them
 * without repeated lookups. Callers get an instance from an inflate overload, which inflates the
 * layout and hands its root to bind, or they call bind directly on a root they already hold. bind
 * checks every required child before it builds the object, so a returned binding never holds a
 * null view.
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
 * Each field is final and set once in the private constructor, so a binding stays tied to the one
 * view tree it was built from.
 */
public final class ItemClientCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView clientAddress;

  @NonNull
  public final TextView clientAppointments;

  @NonNull
  public final TextView clientName;

  @NonNull
  public final TextView clientPhone;

  @NonNull
  public final TextView clientView;

  private ItemClientCardBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView clientAddress, @NonNull TextView clientAppointments,
      @NonNull TextView clientName, @NonNull TextView clientPhone,
      @NonNull TextView clientView) {
    this.rootView = rootView;
    this.clientAddress = clientAddress;
    this.clientAppointments = clientAppointments;
    this.clientName = clientName;
    this.clientPhone = clientPhone;
    this.clientView = clientView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemClientCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemClientCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it, and attaching is done
    // separately below. A true attachToParent with a null parent reaches parent.addView and
    // throws.
    View root = inflater.inflate(R.layout.item_client_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemClientCardBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path, where id still
    // holds the resource just tried. For example, if clientAddress is found but clientAppointments
    // is not, the break leaves id equal to R.id.clientAppointments.
    missingId: {
      id = R.id.clientAddress;
      TextView clientAddress = ViewBindings.findChildViewById(rootView, id);
      if (clientAddress == null) {
        break missingId;
      }

      id = R.id.clientAppointments;
      TextView clientAppointments = ViewBindings.findChildViewById(rootView, id);
      if (clientAppointments == null) {
        break missingId;
      }

      id = R.id.clientName;
      TextView clientName = ViewBindings.findChildViewById(rootView, id);
      if (clientName == null) {
        break missingId;
      }

      id = R.id.clientPhone;
      TextView clientPhone = ViewBindings.findChildViewById(rootView, id);
      if (clientPhone == null) {
        break missingId;
      }

      id = R.id.clientView;
      TextView clientView = ViewBindings.findChildViewById(rootView, id);
      if (clientView == null) {
        break missingId;
      }

      // The cast needs the root to be a MaterialCardView; any other root type fails here with a
      // ClassCastException, even after all five children were found.
      return new ItemClientCardBinding((MaterialCardView) rootView, clientAddress,
          clientAppointments, clientName, clientPhone, clientView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
