/*
 * Wraps the setup screen's layout in one object, so callers get its two EditTexts, one TextView
 * and six Buttons as typed fields instead of repeated lookups. Both inflate overloads build the
 * view tree and then hand it to bind, which is the only place the fields are resolved. bind can
 * also be called directly on a tree inflated elsewhere. The binding holds only final references to
 * the tree it was bound to.
 */
package kr.torlatix.cancelbox.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.cancelbox.R;

public final class ActivitySetupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button acctFindId;

  @NonNull
  public final Button acctForgot;

  @NonNull
  public final Button acctLogin;

  @NonNull
  public final Button acctPassword;

  @NonNull
  public final Button acctSignup;

  @NonNull
  public final Button connect;

  @NonNull
  public final EditText key;

  @NonNull
  public final TextView msg;

  @NonNull
  public final EditText server;

  private ActivitySetupBinding(@NonNull ScrollView rootView, @NonNull Button acctFindId,
      @NonNull Button acctForgot, @NonNull Button acctLogin, @NonNull Button acctPassword,
      @NonNull Button acctSignup, @NonNull Button connect, @NonNull EditText key,
      @NonNull TextView msg, @NonNull EditText server) {
    this.rootView = rootView;
    this.acctFindId = acctFindId;
    this.acctForgot = acctForgot;
    this.acctLogin = acctLogin;
    this.acctPassword = acctPassword;
    this.acctSignup = acctSignup;
    this.connect = connect;
    this.key = key;
    this.msg = msg;
    this.server = server;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout params;
    // attaching happens through addView below. A null parent with attachToParent true throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that, after a break, it still names the view that was not
    // found.
    int id;
    // The first missing view breaks out of this block and skips the lookups after it, so only the
    // earliest missing ID in this order is reported.
    missingId: {
      id = R.id.acctFindId;
      Button acctFindId = ViewBindings.findChildViewById(rootView, id);
      if (acctFindId == null) {
        break missingId;
      }

      id = R.id.acctForgot;
      Button acctForgot = ViewBindings.findChildViewById(rootView, id);
      if (acctForgot == null) {
        break missingId;
      }

      id = R.id.acctLogin;
      Button acctLogin = ViewBindings.findChildViewById(rootView, id);
      if (acctLogin == null) {
        break missingId;
      }

      id = R.id.acctPassword;
      Button acctPassword = ViewBindings.findChildViewById(rootView, id);
      if (acctPassword == null) {
        break missingId;
      }

      id = R.id.acctSignup;
      Button acctSignup = ViewBindings.findChildViewById(rootView, id);
      if (acctSignup == null) {
        break missingId;
      }

      id = R.id.connect;
      Button connect = ViewBindings.findChildViewById(rootView, id);
      if (connect == null) {
        break missingId;
      }

      id = R.id.key;
      EditText key = ViewBindings.findChildViewById(rootView, id);
      if (key == null) {
        break missingId;
      }

      id = R.id.msg;
      TextView msg = ViewBindings.findChildViewById(rootView, id);
      if (msg == null) {
        break missingId;
      }

      id = R.id.server;
      EditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root type throws
      // ClassCastException here instead of a missing-view error.
      return new ActivitySetupBinding((ScrollView) rootView, acctFindId, acctForgot, acctLogin,
          acctPassword, acctSignup, connect, key, msg, server);
    }
    // Only reached through a break. getResourceName turns the numeric ID into its readable
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
