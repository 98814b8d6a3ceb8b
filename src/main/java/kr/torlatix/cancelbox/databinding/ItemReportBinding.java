/*
 * Binds one report item's layout, whose LinearLayout root holds eight TextViews. The inflate
 * overloads create the view tree and defer to bind, which resolves each child by ID. bind fails
 * fast with the resource name of the first child it cannot find. The root is also exposed as the
 * card field, so card and getRoot refer to one view.
 */
package kr.torlatix.cancelbox.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.cancelbox.R;

public final class ItemReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView action;

  @NonNull
  public final LinearLayout card;

  @NonNull
  public final TextView ico;

  @NonNull
  public final TextView no;

  @NonNull
  public final TextView shots;

  @NonNull
  public final TextView state;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView when;

  @NonNull
  public final TextView where;

  private ItemReportBinding(@NonNull LinearLayout rootView, @NonNull TextView action,
      @NonNull LinearLayout card, @NonNull TextView ico, @NonNull TextView no,
      @NonNull TextView shots, @NonNull TextView state, @NonNull TextView title,
      @NonNull TextView when, @NonNull TextView where) {
    this.rootView = rootView;
    this.action = action;
    this.card = card;
    this.ico = ico;
    this.no = no;
    this.shots = shots;
    this.state = state;
    this.title = title;
    this.when = when;
    this.where = where;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReportBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container, and the caller
    // must attach it itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed on; the parent is used only for layout params, and attaching is
    // done by addView. A null parent with attachToParent true throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.item_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReportBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup, so after a break it holds the first ID that was missing,
    // in the order checked below.
    missingId: {
      id = R.id.action;
      TextView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      // card is not searched for, because it is the root itself and needs no missing check. If
      // action was found, a root that is not a LinearLayout fails here with ClassCastException.
      LinearLayout card = (LinearLayout) rootView;

      id = R.id.ico;
      TextView ico = ViewBindings.findChildViewById(rootView, id);
      if (ico == null) {
        break missingId;
      }

      id = R.id.no;
      TextView no = ViewBindings.findChildViewById(rootView, id);
      if (no == null) {
        break missingId;
      }

      id = R.id.shots;
      TextView shots = ViewBindings.findChildViewById(rootView, id);
      if (shots == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.when;
      TextView when = ViewBindings.findChildViewById(rootView, id);
      if (when == null) {
        break missingId;
      }

      id = R.id.where;
      TextView where = ViewBindings.findChildViewById(rootView, id);
      if (where == null) {
        break missingId;
      }

      return new ItemReportBinding((LinearLayout) rootView, action, card, ico, no, shots, state,
          title, when, where);
    }
    // getResourceName converts the numeric ID into its resource name, so the exception message
    // shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
