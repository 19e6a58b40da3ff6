/*
 * Binds the task screen layout. inflate builds the view tree and passes its root to bind, which
 * finds the banner text, the list container and the header by id, then wraps the header in a
 * nested ViewSharedHeaderBinding. The object is returned only when all three views are found;
 * otherwise bind throws a NullPointerException naming the first missing id.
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

public final class ActivityTasksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tBanner;

  @NonNull
  public final LinearLayout tList;

  @NonNull
  public final ViewSharedHeaderBinding tasksHeader;

  /**
   * Private, so only bind creates instances, with every argument checked non-null.
   */
  private ActivityTasksBinding(@NonNull LinearLayout rootView, @NonNull TextView tBanner,
      @NonNull LinearLayout tList, @NonNull ViewSharedHeaderBinding tasksHeader) {
    this.rootView = rootView;
    this.tBanner = tBanner;
    this.tList = tList;
    this.tasksHeader = tasksHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTasksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTasksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root rather than the parent. Attaching,
    // when asked for, is done by addView below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_tasks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTasksBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by resource name.
    int id;
    // A failed lookup breaks out with id set to that view's id. The tBanner, tList, tasksHeader
    // order therefore decides which view is reported when several are missing.
    missingId: {
      id = R.id.tBanner;
      TextView tBanner = ViewBindings.findChildViewById(rootView, id);
      if (tBanner == null) {
        break missingId;
      }

      id = R.id.tList;
      LinearLayout tList = ViewBindings.findChildViewById(rootView, id);
      if (tList == null) {
        break missingId;
      }

      id = R.id.tasksHeader;
      View tasksHeader = ViewBindings.findChildViewById(rootView, id);
      if (tasksHeader == null) {
        break missingId;
      }
      ViewSharedHeaderBinding binding_tasksHeader = ViewSharedHeaderBinding.bind(tasksHeader);

      // The layout's root must be a LinearLayout for this cast to succeed.
      return new ActivityTasksBinding((LinearLayout) rootView, tBanner, tList, binding_tasksHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
