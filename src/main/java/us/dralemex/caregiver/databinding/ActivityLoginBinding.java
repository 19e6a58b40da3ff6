/*
 * Wraps the login screen layout so code can reach each of its child views as a typed field instead
 * of repeating id lookups. Either inflate method builds the view tree from R.layout.activity_login
 * and hands its root to bind, and an already inflated tree can go straight to bind. bind finds
 * every required child by id and throws a NullPointerException naming the first one that is
 * absent. Only then does it call the private constructor, so an instance never holds a missing
 * view. The object keeps no state beyond these final references.
 */
package us.dralemex.caregiver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import us.dralemex.caregiver.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The root is private and reached only through getRoot, which narrows the ViewBinding return
   * type to ScrollView because bind casts the root to that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText loginAgency;

  @NonNull
  public final TextInputLayout loginAgencyBox;

  @NonNull
  public final TextView loginAgencyChange;

  @NonNull
  public final TextView loginAgencyHint;

  @NonNull
  public final TextView loginAgencyLabel;

  @NonNull
  public final ImageView loginAgencyLogo;

  @NonNull
  public final TextView loginAgencyName;

  @NonNull
  public final AppCompatButton loginButton;

  @NonNull
  public final TextView loginFooterAgency;

  @NonNull
  public final TextView loginFooterContact;

  @NonNull
  public final ImageView loginLogo;

  @NonNull
  public final TextView loginMessage;

  @NonNull
  public final MaterialButton loginNeedsReviewSettings;

  @NonNull
  public final TextView loginOfflineBanner;

  @NonNull
  public final TextInputEditText loginPassword;

  @NonNull
  public final TextView loginPendingNotice;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final MaterialCheckBox loginRemember;

  @NonNull
  public final TextInputEditText loginUsername;

  /**
   * Only bind calls this, and only after every lookup has succeeded, which is why each argument
   * can be marked non-null.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText loginAgency, @NonNull TextInputLayout loginAgencyBox,
      @NonNull TextView loginAgencyChange, @NonNull TextView loginAgencyHint,
      @NonNull TextView loginAgencyLabel, @NonNull ImageView loginAgencyLogo,
      @NonNull TextView loginAgencyName, @NonNull AppCompatButton loginButton,
      @NonNull TextView loginFooterAgency, @NonNull TextView loginFooterContact,
      @NonNull ImageView loginLogo, @NonNull TextView loginMessage,
      @NonNull MaterialButton loginNeedsReviewSettings, @NonNull TextView loginOfflineBanner,
      @NonNull TextInputEditText loginPassword, @NonNull TextView loginPendingNotice,
      @NonNull ProgressBar loginProgress, @NonNull MaterialCheckBox loginRemember,
      @NonNull TextInputEditText loginUsername) {
    this.rootView = rootView;
    this.loginAgency = loginAgency;
    this.loginAgencyBox = loginAgencyBox;
    this.loginAgencyChange = loginAgencyChange;
    this.loginAgencyHint = loginAgencyHint;
    this.loginAgencyLabel = loginAgencyLabel;
    this.loginAgencyLogo = loginAgencyLogo;
    this.loginAgencyName = loginAgencyName;
    this.loginButton = loginButton;
    this.loginFooterAgency = loginFooterAgency;
    this.loginFooterContact = loginFooterContact;
    this.loginLogo = loginLogo;
    this.loginMessage = loginMessage;
    this.loginNeedsReviewSettings = loginNeedsReviewSettings;
    this.loginOfflineBanner = loginOfflineBanner;
    this.loginPassword = loginPassword;
    this.loginPendingNotice = loginPendingNotice;
    this.loginProgress = loginProgress;
    this.loginRemember = loginRemember;
    this.loginUsername = loginUsername;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters are not resolved against any
   * container and the tree stays detached; the caller must attach getRoot itself.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout parameters that suit it. attachToRoot
    // is always false, so the call returns the layout's own root rather than the parent, and
    // attaching is done explicitly below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // When attachToParent is true the parent must be non-null, otherwise addView is called on null
    // and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // id always holds the last id looked up, so when a lookup fails and control breaks out of the
    // labeled block, it names the view that was missing.
    int id;
    // Lookups run in a fixed order and stop at the first absent view; for example, if both
    // loginAgency and loginUsername are missing, only loginAgency is reported.
    missingId: {
      id = R.id.loginAgency;
      // findChildViewById searches the views inside rootView and returns null when none carries
      // the id. The result is assigned to the declared type, so a view of another class under the
      // same id fails here with a ClassCastException.
      TextInputEditText loginAgency = ViewBindings.findChildViewById(rootView, id);
      if (loginAgency == null) {
        break missingId;
      }

      id = R.id.loginAgencyBox;
      TextInputLayout loginAgencyBox = ViewBindings.findChildViewById(rootView, id);
      if (loginAgencyBox == null) {
        break missingId;
      }

      id = R.id.loginAgencyChange;
      TextView loginAgencyChange = ViewBindings.findChildViewById(rootView, id);
      if (loginAgencyChange == null) {
        break missingId;
      }

      id = R.id.loginAgencyHint;
      TextView loginAgencyHint = ViewBindings.findChildViewById(rootView, id);
      if (loginAgencyHint == null) {
        break missingId;
      }

      id = R.id.loginAgencyLabel;
      TextView loginAgencyLabel = ViewBindings.findChildViewById(rootView, id);
      if (loginAgencyLabel == null) {
        break missingId;
      }

      id = R.id.loginAgencyLogo;
      ImageView loginAgencyLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginAgencyLogo == null) {
        break missingId;
      }

      id = R.id.loginAgencyName;
      TextView loginAgencyName = ViewBindings.findChildViewById(rootView, id);
      if (loginAgencyName == null) {
        break missingId;
      }

      id = R.id.loginButton;
      AppCompatButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginFooterAgency;
      TextView loginFooterAgency = ViewBindings.findChildViewById(rootView, id);
      if (loginFooterAgency == null) {
        break missingId;
      }

      id = R.id.loginFooterContact;
      TextView loginFooterContact = ViewBindings.findChildViewById(rootView, id);
      if (loginFooterContact == null) {
        break missingId;
      }

      id = R.id.loginLogo;
      ImageView loginLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginLogo == null) {
        break missingId;
      }

      id = R.id.loginMessage;
      TextView loginMessage = ViewBindings.findChildViewById(rootView, id);
      if (loginMessage == null) {
        break missingId;
      }

      id = R.id.loginNeedsReviewSettings;
      MaterialButton loginNeedsReviewSettings = ViewBindings.findChildViewById(rootView, id);
      if (loginNeedsReviewSettings == null) {
        break missingId;
      }

      id = R.id.loginOfflineBanner;
      TextView loginOfflineBanner = ViewBindings.findChildViewById(rootView, id);
      if (loginOfflineBanner == null) {
        break missingId;
      }

      id = R.id.loginPassword;
      TextInputEditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.loginPendingNotice;
      TextView loginPendingNotice = ViewBindings.findChildViewById(rootView, id);
      if (loginPendingNotice == null) {
        break missingId;
      }

      id = R.id.loginProgress;
      ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.loginRemember;
      MaterialCheckBox loginRemember = ViewBindings.findChildViewById(rootView, id);
      if (loginRemember == null) {
        break missingId;
      }

      id = R.id.loginUsername;
      TextInputEditText loginUsername = ViewBindings.findChildViewById(rootView, id);
      if (loginUsername == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; a root of any other type throws
      // ClassCastException here, after all child lookups have passed.
      return new ActivityLoginBinding((ScrollView) rootView, loginAgency, loginAgencyBox,
          loginAgencyChange, loginAgencyHint, loginAgencyLabel, loginAgencyLogo, loginAgencyName,
          loginButton, loginFooterAgency, loginFooterContact, loginLogo, loginMessage,
          loginNeedsReviewSettings, loginOfflineBanner, loginPassword, loginPendingNotice,
          loginProgress, loginRemember, loginUsername);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full package,
    // type and entry name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    // Being unchecked, the exception propagates out of bind and both inflate methods without being
    // declared.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
