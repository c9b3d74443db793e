/*
 * Holds typed references to seventeen child views of one inflated screen layout, plus its
 * LinearLayout root, so callers reach them by field instead of repeating id lookups. Both inflate
 * overloads lead into bind. bind resolves every child by id and only then calls the private
 * constructor. If any child is missing, the whole bind aborts with an exception that names that
 * id. An instance keeps no state beyond these final references and cannot change after it is
 * built.
 */
package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.R;

public final class ActivityMineBinding implements ViewBinding {
  /**
   * The view bind was given becomes this root only after all lookups succeed; bind's last step
   * casts it to LinearLayout, so a root of any other type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnRenew;

  @NonNull
  public final LinearLayout featureGrid;

  @NonNull
  public final TextView rowAbout;

  @NonNull
  public final TextView rowAgreement;

  @NonNull
  public final TextView rowInteractions;

  @NonNull
  public final TextView rowOrders;

  @NonNull
  public final TextView rowPrivacy;

  @NonNull
  public final TextView rowSettings;

  @NonNull
  public final TextView rowWorks;

  @NonNull
  public final TextView tvAccount;

  /**
   * Declared as ImageView, so the view that carries this id in the layout must be an ImageView or
   * a subclass, or the typed lookup in bind throws ClassCastException.
   */
  @NonNull
  public final ImageView tvAvatar;

  @NonNull
  public final TextView tvMemberExpire;

  @NonNull
  public final TextView tvMemberStatus;

  @NonNull
  public final TextView tvName;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so no field is ever
   * null. Several parameters share a type, so a swapped argument in bind's call would still
   * compile; keep the order matched to the field list.
   */
  private ActivityMineBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
      @NonNull Button btnLogin, @NonNull Button btnLogout, @NonNull Button btnRenew,
      @NonNull LinearLayout featureGrid, @NonNull TextView rowAbout,
      @NonNull TextView rowAgreement, @NonNull TextView rowInteractions,
      @NonNull TextView rowOrders, @NonNull TextView rowPrivacy, @NonNull TextView rowSettings,
      @NonNull TextView rowWorks, @NonNull TextView tvAccount, @NonNull ImageView tvAvatar,
      @NonNull TextView tvMemberExpire, @NonNull TextView tvMemberStatus, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.btnRenew = btnRenew;
    this.featureGrid = featureGrid;
    this.rowAbout = rowAbout;
    this.rowAgreement = rowAgreement;
    this.rowInteractions = rowInteractions;
    this.rowOrders = rowOrders;
    this.rowPrivacy = rowPrivacy;
    this.rowSettings = rowSettings;
    this.rowWorks = rowWorks;
    this.tvAccount = tvAccount;
    this.tvAvatar = tvAvatar;
    this.tvMemberExpire = tvMemberExpire;
    this.tvMemberStatus = tvMemberStatus;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMineBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout params from a container. This suits a
    // root that is handed straight to an activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the new root itself rather than parent, and a
    // non-null parent still supplies layout params. Attaching separately below keeps bind working
    // on the layout's own root.
    View root = inflater.inflate(R.layout.activity_mine, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMineBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id still in "id".
    int id;
    missingId: {
      id = R.id.btnBack;
      // findChildViewById is generic over its result type. If the view with this id is not a
      // Button, the assignment throws ClassCastException instead of producing null.
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnRenew;
      Button btnRenew = ViewBindings.findChildViewById(rootView, id);
      if (btnRenew == null) {
        break missingId;
      }

      id = R.id.featureGrid;
      LinearLayout featureGrid = ViewBindings.findChildViewById(rootView, id);
      if (featureGrid == null) {
        break missingId;
      }

      id = R.id.rowAbout;
      TextView rowAbout = ViewBindings.findChildViewById(rootView, id);
      if (rowAbout == null) {
        break missingId;
      }

      id = R.id.rowAgreement;
      TextView rowAgreement = ViewBindings.findChildViewById(rootView, id);
      if (rowAgreement == null) {
        break missingId;
      }

      id = R.id.rowInteractions;
      TextView rowInteractions = ViewBindings.findChildViewById(rootView, id);
      if (rowInteractions == null) {
        break missingId;
      }

      id = R.id.rowOrders;
      TextView rowOrders = ViewBindings.findChildViewById(rootView, id);
      if (rowOrders == null) {
        break missingId;
      }

      id = R.id.rowPrivacy;
      TextView rowPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacy == null) {
        break missingId;
      }

      id = R.id.rowSettings;
      TextView rowSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowSettings == null) {
        break missingId;
      }

      id = R.id.rowWorks;
      TextView rowWorks = ViewBindings.findChildViewById(rootView, id);
      if (rowWorks == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      ImageView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvMemberExpire;
      TextView tvMemberExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberExpire == null) {
        break missingId;
      }

      id = R.id.tvMemberStatus;
      TextView tvMemberStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberStatus == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups found a view. Nothing is constructed on a partial
      // match.
      return new ActivityMineBinding((LinearLayout) rootView, btnBack, btnLogin, btnLogout,
          btnRenew, featureGrid, rowAbout, rowAgreement, rowInteractions, rowOrders, rowPrivacy,
          rowSettings, rowWorks, tvAccount, tvAvatar, tvMemberExpire, tvMemberStatus, tvName);
    }
    // Example: if btnBack and btnLogin resolve but btnLogout does not, id still holds
    // R.id.btnLogout here, and the message ends with that id's full resource name in
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported, even when several are absent. Fixing one may expose
    // the next on the following bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
