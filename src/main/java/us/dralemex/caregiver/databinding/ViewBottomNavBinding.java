/*
 * Holds typed references to the bottom navigation layout's root and its twelve named children:
 * four tabs (home, pay, schedule, time), each a LinearLayout with an ImageView icon and a TextView
 * label. Both inflate overloads lead into bind, which looks up every child by resource ID. bind
 * builds the instance only when all twelve are found and otherwise throws NullPointerException
 * naming the first missing ID. The fields are final and set once in the private constructor, so
 * callers obtain a binding only through inflate or bind.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.dralemex.caregiver.R;

public final class ViewBottomNavBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; bind fills it by casting the view it is given to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Home tab container, paired by name with navHomeIcon and navHomeLabel; the pay, schedule and
   * time fields repeat the same container, icon and label pattern.
   */
  @NonNull
  public final LinearLayout navHome;

  @NonNull
  public final ImageView navHomeIcon;

  @NonNull
  public final TextView navHomeLabel;

  @NonNull
  public final LinearLayout navPay;

  @NonNull
  public final ImageView navPayIcon;

  @NonNull
  public final TextView navPayLabel;

  @NonNull
  public final LinearLayout navSchedule;

  @NonNull
  public final ImageView navScheduleIcon;

  @NonNull
  public final TextView navScheduleLabel;

  @NonNull
  public final LinearLayout navTime;

  @NonNull
  public final ImageView navTimeIcon;

  @NonNull
  public final TextView navTimeLabel;

  /**
   * Private so that instances come only from bind, which has already confirmed that every argument
   * was found and is non-null.
   */
  private ViewBottomNavBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout navHome,
      @NonNull ImageView navHomeIcon, @NonNull TextView navHomeLabel,
      @NonNull LinearLayout navPay, @NonNull ImageView navPayIcon, @NonNull TextView navPayLabel,
      @NonNull LinearLayout navSchedule, @NonNull ImageView navScheduleIcon,
      @NonNull TextView navScheduleLabel, @NonNull LinearLayout navTime,
      @NonNull ImageView navTimeIcon, @NonNull TextView navTimeLabel) {
    this.rootView = rootView;
    this.navHome = navHome;
    this.navHomeIcon = navHomeIcon;
    this.navHomeLabel = navHomeLabel;
    this.navPay = navPay;
    this.navPayIcon = navPayIcon;
    this.navPayLabel = navPayLabel;
    this.navSchedule = navSchedule;
    this.navScheduleIcon = navScheduleIcon;
    this.navScheduleLabel = navScheduleLabel;
    this.navTime = navTime;
    this.navTimeIcon = navTimeIcon;
    this.navTimeLabel = navTimeLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBottomNavBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflater applies no parent layout params and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBottomNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the call returns the layout root rather than the
    // parent, which is what bind needs; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.view_bottom_nav, parent, false);
    // A true attachToParent needs a non-null parent, since the root is added to it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBottomNavBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one breaks out and is reported by ID.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID just tried,
    // and only a full pass reaches the return. Example: if navPayIcon is absent, the first four
    // lookups succeed, id becomes R.id.navPayIcon, and the break sends that ID to the exception
    // below.
    missingId: {
      id = R.id.navHome;
      LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.navHomeIcon;
      ImageView navHomeIcon = ViewBindings.findChildViewById(rootView, id);
      if (navHomeIcon == null) {
        break missingId;
      }

      id = R.id.navHomeLabel;
      TextView navHomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (navHomeLabel == null) {
        break missingId;
      }

      id = R.id.navPay;
      LinearLayout navPay = ViewBindings.findChildViewById(rootView, id);
      if (navPay == null) {
        break missingId;
      }

      id = R.id.navPayIcon;
      ImageView navPayIcon = ViewBindings.findChildViewById(rootView, id);
      if (navPayIcon == null) {
        break missingId;
      }

      id = R.id.navPayLabel;
      TextView navPayLabel = ViewBindings.findChildViewById(rootView, id);
      if (navPayLabel == null) {
        break missingId;
      }

      id = R.id.navSchedule;
      LinearLayout navSchedule = ViewBindings.findChildViewById(rootView, id);
      if (navSchedule == null) {
        break missingId;
      }

      id = R.id.navScheduleIcon;
      ImageView navScheduleIcon = ViewBindings.findChildViewById(rootView, id);
      if (navScheduleIcon == null) {
        break missingId;
      }

      id = R.id.navScheduleLabel;
      TextView navScheduleLabel = ViewBindings.findChildViewById(rootView, id);
      if (navScheduleLabel == null) {
        break missingId;
      }

      id = R.id.navTime;
      LinearLayout navTime = ViewBindings.findChildViewById(rootView, id);
      if (navTime == null) {
        break missingId;
      }

      id = R.id.navTimeIcon;
      ImageView navTimeIcon = ViewBindings.findChildViewById(rootView, id);
      if (navTimeIcon == null) {
        break missingId;
      }

      id = R.id.navTimeLabel;
      TextView navTimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (navTimeLabel == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ViewBottomNavBinding((LinearLayout) rootView, navHome, navHomeIcon, navHomeLabel,
          navPay, navPayIcon, navPayLabel, navSchedule, navScheduleIcon, navScheduleLabel, navTime,
          navTimeIcon, navTimeLabel);
    }
    // Reached only through a break; turns the numeric ID into its resource name so the exception
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
