/*
 * Wraps the offline data screen, whose root LinearLayout holds a content container plus two
 * included layouts kept as nested bindings. inflate builds the tree from
 * R.layout.activity_offline_data and passes it to bind. bind finds each child by id in a fixed
 * order and throws a NullPointerException naming the first one missing.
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

public final class ActivityOfflineDataBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Included layouts are held as their own binding objects rather than raw views, so callers reach
   * the header and bottom navigation children through dataHeader and dataBottomNav.
   */
  @NonNull
  public final ViewBottomNavBinding dataBottomNav;

  @NonNull
  public final LinearLayout dataContent;

  @NonNull
  public final ViewSharedHeaderBinding dataHeader;

  private ActivityOfflineDataBinding(@NonNull LinearLayout rootView,
      @NonNull ViewBottomNavBinding dataBottomNav, @NonNull LinearLayout dataContent,
      @NonNull ViewSharedHeaderBinding dataHeader) {
    this.rootView = rootView;
    this.dataBottomNav = dataBottomNav;
    this.dataContent = dataContent;
    this.dataHeader = dataHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOfflineDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfflineDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_offline_data, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOfflineDataBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dataBottomNav;
      // An included layout is looked up as a plain View, because its id marks the include's root,
      // and is then wrapped with that layout's own bind. The nested bind runs at once, before
      // dataContent is looked up.
      View dataBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (dataBottomNav == null) {
        break missingId;
      }
      ViewBottomNavBinding binding_dataBottomNav = ViewBottomNavBinding.bind(dataBottomNav);

      id = R.id.dataContent;
      LinearLayout dataContent = ViewBindings.findChildViewById(rootView, id);
      if (dataContent == null) {
        break missingId;
      }

      id = R.id.dataHeader;
      View dataHeader = ViewBindings.findChildViewById(rootView, id);
      if (dataHeader == null) {
        break missingId;
      }
      ViewSharedHeaderBinding binding_dataHeader = ViewSharedHeaderBinding.bind(dataHeader);

      return new ActivityOfflineDataBinding((LinearLayout) rootView, binding_dataBottomNav,
          dataContent, binding_dataHeader);
    }
    // id still holds the value from the failed lookup, so the message names the first missing
    // view, for example dataContent when only that container is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
