/*
 * Binds the views of the activity_detail layout to typed, final fields so callers can reach them
 * without repeated lookups. The inflate overloads build the layout and hand its top view to bind.
 * bind looks up each of the nineteen required child views by id in a fixed order and calls the
 * private constructor only when every lookup has found a view. If a lookup comes back null, the
 * labelled block is left early with that view's id still held in id, and bind throws a
 * NullPointerException naming that resource. As a result, a binding is never created with some
 * fields unset.
 */
package kr.torlatix.cancelbox.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.cancelbox.R;

public final class ActivityDetailBinding implements ViewBinding {
  /**
   * Top-level view of the layout; bind fills it by casting the view it receives, so getRoot
   * returns that same object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText approval;

  @NonNull
  public final LinearLayout approvalBox;

  @NonNull
  public final Button approvalSave;

  @NonNull
  public final TextView approvalSay;

  @NonNull
  public final TextView fields;

  @NonNull
  public final TextView head;

  @NonNull
  public final EditText memo;

  @NonNull
  public final TextView msg;

  @NonNull
  public final LinearLayout notes;

  @NonNull
  public final LinearLayout photos;

  @NonNull
  public final EditText reply;

  @NonNull
  public final Button report;

  @NonNull
  public final Button save;

  @NonNull
  public final EditText say;

  @NonNull
  public final Button send;

  @NonNull
  public final Button sendPhoto;

  @NonNull
  public final Button sms;

  @NonNull
  public final RadioGroup states;

  @NonNull
  public final TextView sub;

  /**
   * Private, so every instance comes from bind, which passes only views it has already checked for
   * null; the argument order must match the call at the end of bind.
   */
  private ActivityDetailBinding(@NonNull ScrollView rootView, @NonNull EditText approval,
      @NonNull LinearLayout approvalBox, @NonNull Button approvalSave,
      @NonNull TextView approvalSay, @NonNull TextView fields, @NonNull TextView head,
      @NonNull EditText memo, @NonNull TextView msg, @NonNull LinearLayout notes,
      @NonNull LinearLayout photos, @NonNull EditText reply, @NonNull Button report,
      @NonNull Button save, @NonNull EditText say, @NonNull Button send,
      @NonNull Button sendPhoto, @NonNull Button sms, @NonNull RadioGroup states,
      @NonNull TextView sub) {
    this.rootView = rootView;
    this.approval = approval;
    this.approvalBox = approvalBox;
    this.approvalSave = approvalSave;
    this.approvalSay = approvalSay;
    this.fields = fields;
    this.head = head;
    this.memo = memo;
    this.msg = msg;
    this.notes = notes;
    this.photos = photos;
    this.reply = reply;
    this.report = report;
    this.save = save;
    this.say = say;
    this.send = send;
    this.sendPhoto = sendPhoto;
    this.sms = sms;
    this.states = states;
    this.sub = sub;
  }

  /**
   * Narrows the return type from View to ScrollView, so callers can use scroll-specific methods
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no container, so the root's layout params are not resolved against any parent.
   */
  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's XML layout params can be resolved against it, but with
    // attachToRoot false so inflate returns the layout's own root rather than the parent, which is
    // the view bind needs.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already-inflated hierarchy, not only one from inflate; the root must be a
   * ScrollView that contains every required id.
   */
  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step stores the id before its lookup, so a break leaves id naming exactly the view that
    // was absent. For example, if approvalSave is missing, id holds R.id.approvalSave and the
    // sixteen lookups after it never run.
    missingId: {
      id = R.id.approval;
      EditText approval = ViewBindings.findChildViewById(rootView, id);
      if (approval == null) {
        break missingId;
      }

      id = R.id.approvalBox;
      LinearLayout approvalBox = ViewBindings.findChildViewById(rootView, id);
      if (approvalBox == null) {
        break missingId;
      }

      id = R.id.approvalSave;
      Button approvalSave = ViewBindings.findChildViewById(rootView, id);
      if (approvalSave == null) {
        break missingId;
      }

      id = R.id.approvalSay;
      TextView approvalSay = ViewBindings.findChildViewById(rootView, id);
      if (approvalSay == null) {
        break missingId;
      }

      id = R.id.fields;
      TextView fields = ViewBindings.findChildViewById(rootView, id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.head;
      TextView head = ViewBindings.findChildViewById(rootView, id);
      if (head == null) {
        break missingId;
      }

      id = R.id.memo;
      EditText memo = ViewBindings.findChildViewById(rootView, id);
      if (memo == null) {
        break missingId;
      }

      id = R.id.msg;
      TextView msg = ViewBindings.findChildViewById(rootView, id);
      if (msg == null) {
        break missingId;
      }

      id = R.id.notes;
      LinearLayout notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.photos;
      LinearLayout photos = ViewBindings.findChildViewById(rootView, id);
      if (photos == null) {
        break missingId;
      }

      id = R.id.reply;
      EditText reply = ViewBindings.findChildViewById(rootView, id);
      if (reply == null) {
        break missingId;
      }

      id = R.id.report;
      Button report = ViewBindings.findChildViewById(rootView, id);
      if (report == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.say;
      EditText say = ViewBindings.findChildViewById(rootView, id);
      if (say == null) {
        break missingId;
      }

      id = R.id.send;
      Button send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.sendPhoto;
      Button sendPhoto = ViewBindings.findChildViewById(rootView, id);
      if (sendPhoto == null) {
        break missingId;
      }

      id = R.id.sms;
      Button sms = ViewBindings.findChildViewById(rootView, id);
      if (sms == null) {
        break missingId;
      }

      id = R.id.states;
      RadioGroup states = ViewBindings.findChildViewById(rootView, id);
      if (states == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups found a view; the cast throws ClassCastException if
      // the root is not a ScrollView.
      return new ActivityDetailBinding((ScrollView) rootView, approval, approvalBox, approvalSave,
          approvalSay, fields, head, memo, msg, notes, photos, reply, report, save, say, send,
          sendPhoto, sms, states, sub);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
