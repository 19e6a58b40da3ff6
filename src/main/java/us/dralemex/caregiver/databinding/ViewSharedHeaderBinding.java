/*
 * Holds typed references to the shared header layout: a LinearLayout root and eleven children.
 * These are agency logo and name, title, subtitle and display name texts, back, menu and logout
 * image buttons, and a sync MaterialButton with a FrameLayout container and a ProgressBar. Both
 * inflate overloads lead into bind, which resolves each child by resource ID and builds the
 * instance only when all eleven are found. Otherwise it throws NullPointerException naming the
 * first missing ID. The fields are final and set once in the private constructor, so the binding
 * comes only from inflate or bind.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import us.dralemex.caregiver.R;

public final class ViewSharedHeaderBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; bind fills it by casting the view it is given to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView headerAgencyLogo;

  @NonNull
  public final TextView headerAgencyName;

  @NonNull
  public final ImageButton headerBack;

  @NonNull
  public final TextView headerDisplayName;

  @NonNull
  public final ImageButton headerLogout;

  @NonNull
  public final ImageButton headerMenu;

  @NonNull
  public final TextView headerSubtitle;

  /**
   * Sync button; headerSyncContainer and headerSyncProgress, grouped with it by name, are looked
   * up separately, and all three must exist for bind to succeed.
   */
  @NonNull
  public final MaterialButton headerSync;

  @NonNull
  public final FrameLayout headerSyncContainer;

  @NonNull
  public final ProgressBar headerSyncProgress;

  @NonNull
  public final TextView headerTitle;

  /**
   * Private so that instances come only from bind, after each of the eleven lookups has returned a
   * non-null view.
   */
  private ViewSharedHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView headerAgencyLogo, @NonNull TextView headerAgencyName,
      @NonNull ImageButton headerBack, @NonNull TextView headerDisplayName,
      @NonNull ImageButton headerLogout, @NonNull ImageButton headerMenu,
      @NonNull TextView headerSubtitle, @NonNull MaterialButton headerSync,
      @NonNull FrameLayout headerSyncContainer, @NonNull ProgressBar headerSyncProgress,
      @NonNull TextView headerTitle) {
    this.rootView = rootView;
    this.headerAgencyLogo = headerAgencyLogo;
    this.headerAgencyName = headerAgencyName;
    this.headerBack = headerBack;
    this.headerDisplayName = headerDisplayName;
    this.headerLogout = headerLogout;
    this.headerMenu = headerMenu;
    this.headerSubtitle = headerSubtitle;
    this.headerSync = headerSync;
    this.headerSyncContainer = headerSyncContainer;
    this.headerSyncProgress = headerSyncProgress;
    this.headerTitle = headerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSharedHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflater applies no parent layout params and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSharedHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the call returns the layout root itself, which bind
    // needs; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.view_shared_header, parent, false);
    // A true attachToParent needs a non-null parent, since the root is added to it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSharedHeaderBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one breaks out and is reported by ID.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the ID just tried,
    // and the lookup order decides which ID is reported. Example: with both headerMenu and
    // headerTitle absent, the first five lookups succeed, and the break at headerMenu reports
    // R.id.headerMenu even though headerTitle is also absent.
    missingId: {
      id = R.id.headerAgencyLogo;
      ImageView headerAgencyLogo = ViewBindings.findChildViewById(rootView, id);
      if (headerAgencyLogo == null) {
        break missingId;
      }

      id = R.id.headerAgencyName;
      TextView headerAgencyName = ViewBindings.findChildViewById(rootView, id);
      if (headerAgencyName == null) {
        break missingId;
      }

      id = R.id.headerBack;
      ImageButton headerBack = ViewBindings.findChildViewById(rootView, id);
      if (headerBack == null) {
        break missingId;
      }

      id = R.id.headerDisplayName;
      TextView headerDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (headerDisplayName == null) {
        break missingId;
      }

      id = R.id.headerLogout;
      ImageButton headerLogout = ViewBindings.findChildViewById(rootView, id);
      if (headerLogout == null) {
        break missingId;
      }

      id = R.id.headerMenu;
      ImageButton headerMenu = ViewBindings.findChildViewById(rootView, id);
      if (headerMenu == null) {
        break missingId;
      }

      id = R.id.headerSubtitle;
      TextView headerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      id = R.id.headerSync;
      MaterialButton headerSync = ViewBindings.findChildViewById(rootView, id);
      if (headerSync == null) {
        break missingId;
      }

      id = R.id.headerSyncContainer;
      FrameLayout headerSyncContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerSyncContainer == null) {
        break missingId;
      }

      id = R.id.headerSyncProgress;
      ProgressBar headerSyncProgress = ViewBindings.findChildViewById(rootView, id);
      if (headerSyncProgress == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ViewSharedHeaderBinding((LinearLayout) rootView, headerAgencyLogo,
          headerAgencyName, headerBack, headerDisplayName, headerLogout, headerMenu, headerSubtitle,
          headerSync, headerSyncContainer, headerSyncProgress, headerTitle);
    }
    // Reached only through a break; turns the numeric ID into its resource name so the exception
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
