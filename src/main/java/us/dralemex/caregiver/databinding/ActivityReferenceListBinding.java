/*
 * Wraps the reference list screen. Its LinearLayout root contains a search field, a list container
 * and an empty-state group with icon, title and message, with the shared header and bottom
 * navigation held as nested bindings. Either inflate method builds the tree from
 * R.layout.activity_reference_list and hands it to bind. bind resolves every child by id in a
 * fixed order and throws a NullPointerException naming the first one absent. Only a fully resolved
 * tree reaches the private constructor, so every public field is non-null.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.dralemex.caregiver.R;

public final class ActivityReferenceListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewBottomNavBinding referenceBottomNav;

  /**
   * referenceEmpty is a container, and its icon, title and message are also bound individually, so
   * they can be changed without searching inside it.
   */
  @NonNull
  public final LinearLayout referenceEmpty;

  @NonNull
  public final ImageView referenceEmptyIcon;

  @NonNull
  public final TextView referenceEmptyMessage;

  @NonNull
  public final TextView referenceEmptyTitle;

  @NonNull
  public final ViewSharedHeaderBinding referenceHeader;

  @NonNull
  public final LinearLayout referenceList;

  @NonNull
  public final EditText referenceSearch;

  private ActivityReferenceListBinding(@NonNull LinearLayout rootView,
      @NonNull ViewBottomNavBinding referenceBottomNav, @NonNull LinearLayout referenceEmpty,
      @NonNull ImageView referenceEmptyIcon, @NonNull TextView referenceEmptyMessage,
      @NonNull TextView referenceEmptyTitle, @NonNull ViewSharedHeaderBinding referenceHeader,
      @NonNull LinearLayout referenceList, @NonNull EditText referenceSearch) {
    this.rootView = rootView;
    this.referenceBottomNav = referenceBottomNav;
    this.referenceEmpty = referenceEmpty;
    this.referenceEmptyIcon = referenceEmptyIcon;
    this.referenceEmptyMessage = referenceEmptyMessage;
    this.referenceEmptyTitle = referenceEmptyTitle;
    this.referenceHeader = referenceHeader;
    this.referenceList = referenceList;
    this.referenceSearch = referenceSearch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReferenceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReferenceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the inflater returns the layout's own root and the parent only
    // supplies layout parameters; a true attachToParent with a null parent fails in addView.
    View root = inflater.inflate(R.layout.activity_reference_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReferenceListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.referenceBottomNav;
      // The bottom navigation is resolved first and bound immediately, so a missing
      // referenceBottomNav id ends bind before anything else is checked.
      View referenceBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (referenceBottomNav == null) {
        break missingId;
      }
      ViewBottomNavBinding binding_referenceBottomNav = ViewBottomNavBinding.bind(referenceBottomNav);

      id = R.id.referenceEmpty;
      LinearLayout referenceEmpty = ViewBindings.findChildViewById(rootView, id);
      if (referenceEmpty == null) {
        break missingId;
      }

      id = R.id.referenceEmptyIcon;
      ImageView referenceEmptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (referenceEmptyIcon == null) {
        break missingId;
      }

      id = R.id.referenceEmptyMessage;
      TextView referenceEmptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (referenceEmptyMessage == null) {
        break missingId;
      }

      id = R.id.referenceEmptyTitle;
      TextView referenceEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (referenceEmptyTitle == null) {
        break missingId;
      }

      id = R.id.referenceHeader;
      // Like the bottom navigation, the header is found as a plain View and wrapped by its own
      // binding's bind, since the id marks the root of an included layout.
      View referenceHeader = ViewBindings.findChildViewById(rootView, id);
      if (referenceHeader == null) {
        break missingId;
      }
      ViewSharedHeaderBinding binding_referenceHeader = ViewSharedHeaderBinding.bind(referenceHeader);

      id = R.id.referenceList;
      LinearLayout referenceList = ViewBindings.findChildViewById(rootView, id);
      if (referenceList == null) {
        break missingId;
      }

      id = R.id.referenceSearch;
      EditText referenceSearch = ViewBindings.findChildViewById(rootView, id);
      if (referenceSearch == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, and getRoot relies on it to return
      // that narrower type.
      return new ActivityReferenceListBinding((LinearLayout) rootView, binding_referenceBottomNav,
          referenceEmpty, referenceEmptyIcon, referenceEmptyMessage, referenceEmptyTitle,
          binding_referenceHeader, referenceList, referenceSearch);
    }
    // id still holds the value from the failed lookup, for example R.id.referenceSearch if only
    // the search field is missing. getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
