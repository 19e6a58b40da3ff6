/*
 * Gives callers typed, non-null references to the views of the client details layout. Both inflate
 * overloads turn the layout resource into a view tree and hand its root to bind. bind looks up
 * each required view by ID and passes the header and bottom navigation views to their own binding
 * classes. It then builds an instance whose fields never change afterwards. If any required view
 * is absent, bind stops at the first one in its lookup order and throws a NullPointerException
 * naming that ID.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.dralemex.caregiver.R;

public final class ActivityClientDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewBottomNavBinding detailsBottomNav;

  @NonNull
  public final LinearLayout detailsContent;

  @NonNull
  public final LinearLayout detailsEmpty;

  @NonNull
  public final ViewSharedHeaderBinding detailsHeader;

  @NonNull
  public final LinearLayout detailsSections;

  private ActivityClientDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull ViewBottomNavBinding detailsBottomNav, @NonNull LinearLayout detailsContent,
      @NonNull LinearLayout detailsEmpty, @NonNull ViewSharedHeaderBinding detailsHeader,
      @NonNull LinearLayout detailsSections) {
    this.rootView = rootView;
    this.detailsBottomNav = detailsBottomNav;
    this.detailsContent = detailsContent;
    this.detailsEmpty = detailsEmpty;
    this.detailsHeader = detailsHeader;
    this.detailsSections = detailsSections;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityClientDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is attached nowhere and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityClientDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here and the root is added below instead, so the returned binding
    // wraps the layout root, not the parent.
    View root = inflater.inflate(R.layout.activity_client_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityClientDetailsBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // A break from this labeled block leaves id on the view not found and falls through to the
    // throw; the return is reached only when all five views exist.
    missingId: {
      id = R.id.detailsBottomNav;
      View detailsBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (detailsBottomNav == null) {
        break missingId;
      }
      ViewBottomNavBinding binding_detailsBottomNav = ViewBottomNavBinding.bind(detailsBottomNav);

      id = R.id.detailsContent;
      LinearLayout detailsContent = ViewBindings.findChildViewById(rootView, id);
      if (detailsContent == null) {
        break missingId;
      }

      id = R.id.detailsEmpty;
      LinearLayout detailsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (detailsEmpty == null) {
        break missingId;
      }

      id = R.id.detailsHeader;
      View detailsHeader = ViewBindings.findChildViewById(rootView, id);
      if (detailsHeader == null) {
        break missingId;
      }
      ViewSharedHeaderBinding binding_detailsHeader = ViewSharedHeaderBinding.bind(detailsHeader);

      id = R.id.detailsSections;
      LinearLayout detailsSections = ViewBindings.findChildViewById(rootView, id);
      if (detailsSections == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout, even when
      // every child view was found.
      return new ActivityClientDetailsBinding((LinearLayout) rootView, binding_detailsBottomNav,
          detailsContent, detailsEmpty, binding_detailsHeader, detailsSections);
    }
    // getResourceName yields package:type/entry, so a missing detailsEmpty ends the message with
    // id/detailsEmpty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
