/*
 * Binds the client list layout to typed fields: a TextView, two LinearLayouts, and the header and
 * bottom navigation views wrapped in their own binding classes. The inflate overloads build the
 * view tree and always end in bind. bind finds each view by ID in a fixed order. It either returns
 * a complete instance or throws a NullPointerException naming the first ID it could not find.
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

public final class ActivityClientsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewBottomNavBinding clientsBottomNav;

  @NonNull
  public final TextView clientsCount;

  @NonNull
  public final LinearLayout clientsEmpty;

  @NonNull
  public final ViewSharedHeaderBinding clientsHeader;

  @NonNull
  public final LinearLayout clientsList;

  private ActivityClientsBinding(@NonNull LinearLayout rootView,
      @NonNull ViewBottomNavBinding clientsBottomNav, @NonNull TextView clientsCount,
      @NonNull LinearLayout clientsEmpty, @NonNull ViewSharedHeaderBinding clientsHeader,
      @NonNull LinearLayout clientsList) {
    this.rootView = rootView;
    this.clientsBottomNav = clientsBottomNav;
    this.clientsCount = clientsCount;
    this.clientsEmpty = clientsEmpty;
    this.clientsHeader = clientsHeader;
    this.clientsList = clientsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityClientsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityClientsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_clients, parent, false);
    // parent is marked nullable but must be non-null when attachToParent is true, or addView
    // throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityClientsBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // The lookups run sorted by ID name, so when several views are missing the message names
    // clientsBottomNav before clientsCount and so on.
    missingId: {
      id = R.id.clientsBottomNav;
      View clientsBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (clientsBottomNav == null) {
        break missingId;
      }
      ViewBottomNavBinding binding_clientsBottomNav = ViewBottomNavBinding.bind(clientsBottomNav);

      id = R.id.clientsCount;
      // findChildViewById is generic, so a view with this ID that is not a TextView passes the
      // lookup and fails with ClassCastException on this assignment.
      TextView clientsCount = ViewBindings.findChildViewById(rootView, id);
      if (clientsCount == null) {
        break missingId;
      }

      id = R.id.clientsEmpty;
      LinearLayout clientsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (clientsEmpty == null) {
        break missingId;
      }

      id = R.id.clientsHeader;
      View clientsHeader = ViewBindings.findChildViewById(rootView, id);
      if (clientsHeader == null) {
        break missingId;
      }
      ViewSharedHeaderBinding binding_clientsHeader = ViewSharedHeaderBinding.bind(clientsHeader);

      id = R.id.clientsList;
      LinearLayout clientsList = ViewBindings.findChildViewById(rootView, id);
      if (clientsList == null) {
        break missingId;
      }

      // Casting rootView throws ClassCastException if the layout's root is not a LinearLayout; the
      // arguments must stay in the constructor's parameter order.
      return new ActivityClientsBinding((LinearLayout) rootView, binding_clientsBottomNav,
          clientsCount, clientsEmpty, binding_clientsHeader, clientsList);
    }
    // The resource name looked up here is the one left in id by the last lookup that ran, which is
    // the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
