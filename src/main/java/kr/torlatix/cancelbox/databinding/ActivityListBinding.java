/*
 * Binds the views of the activity_list layout to typed, final fields, with the layout's top-level
 * LinearLayout kept as the root. Callers either inflate the layout here or pass an existing
 * hierarchy to bind. bind searches for eighteen required child views by id, one after another, and
 * stops at the first one it cannot find. It then reports that view's resource name in a
 * NullPointerException; only a hierarchy containing every id yields a binding. Once constructed,
 * the fields never change.
 */
package kr.torlatix.cancelbox.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.cancelbox.R;

public final class ActivityListBinding implements ViewBinding {
  /**
   * Holds the view that bind was given, cast to LinearLayout; it is distinct from the scroll
   * field, which is a child ScrollView found by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chips;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout items;

  @NonNull
  public final TextView live;

  @NonNull
  public final TextView menu;

  @NonNull
  public final TextView nTotal;

  @NonNull
  public final TextView nUnseen;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView station;

  @NonNull
  public final TextView tabHome;

  @NonNull
  public final TextView tabRefresh;

  @NonNull
  public final TextView tabSettings;

  @NonNull
  public final TextView tabStats;

  @NonNull
  public final TextView topPump;

  @NonNull
  public final TextView updBody;

  @NonNull
  public final LinearLayout updBox;

  @NonNull
  public final TextView updGo;

  @NonNull
  public final TextView updTitle;

  /**
   * Only bind calls this, after every view has been found, so no field here is ever null; the
   * parameters must stay in the same order as the call that creates the binding.
   */
  private ActivityListBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout chips,
      @NonNull TextView empty, @NonNull LinearLayout items, @NonNull TextView live,
      @NonNull TextView menu, @NonNull TextView nTotal, @NonNull TextView nUnseen,
      @NonNull ScrollView scroll, @NonNull TextView station, @NonNull TextView tabHome,
      @NonNull TextView tabRefresh, @NonNull TextView tabSettings, @NonNull TextView tabStats,
      @NonNull TextView topPump, @NonNull TextView updBody, @NonNull LinearLayout updBox,
      @NonNull TextView updGo, @NonNull TextView updTitle) {
    this.rootView = rootView;
    this.chips = chips;
    this.empty = empty;
    this.items = items;
    this.live = live;
    this.menu = menu;
    this.nTotal = nTotal;
    this.nUnseen = nUnseen;
    this.scroll = scroll;
    this.station = station;
    this.tabHome = tabHome;
    this.tabRefresh = tabRefresh;
    this.tabSettings = tabSettings;
    this.tabStats = tabStats;
    this.topPump = topPump;
    this.updBody = updBody;
    this.updBox = updBox;
    this.updGo = updGo;
    this.updTitle = updTitle;
  }

  /**
   * Returns the top view to place on screen, typed as LinearLayout instead of the plain View
   * declared by ViewBinding.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form for a root with no container, such as an activity's content view.
   */
  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate hands back the inflated root itself;
    // attaching, when requested, happens separately afterwards.
    View root = inflater.inflate(R.layout.activity_list, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a hierarchy inflated elsewhere; it fails unless the root is a LinearLayout and all
   * eighteen ids are present beneath it.
   */
  @NonNull
  public static ActivityListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The break leaves id at the view that failed. For example, a layout without updBox stops at
    // that step with id equal to R.id.updBox, and the lookups for updGo and updTitle are skipped.
    missingId: {
      id = R.id.chips;
      LinearLayout chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.items;
      LinearLayout items = ViewBindings.findChildViewById(rootView, id);
      if (items == null) {
        break missingId;
      }

      id = R.id.live;
      TextView live = ViewBindings.findChildViewById(rootView, id);
      if (live == null) {
        break missingId;
      }

      id = R.id.menu;
      TextView menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.nTotal;
      TextView nTotal = ViewBindings.findChildViewById(rootView, id);
      if (nTotal == null) {
        break missingId;
      }

      id = R.id.nUnseen;
      TextView nUnseen = ViewBindings.findChildViewById(rootView, id);
      if (nUnseen == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.station;
      TextView station = ViewBindings.findChildViewById(rootView, id);
      if (station == null) {
        break missingId;
      }

      id = R.id.tabHome;
      TextView tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tabRefresh;
      TextView tabRefresh = ViewBindings.findChildViewById(rootView, id);
      if (tabRefresh == null) {
        break missingId;
      }

      id = R.id.tabSettings;
      TextView tabSettings = ViewBindings.findChildViewById(rootView, id);
      if (tabSettings == null) {
        break missingId;
      }

      id = R.id.tabStats;
      TextView tabStats = ViewBindings.findChildViewById(rootView, id);
      if (tabStats == null) {
        break missingId;
      }

      id = R.id.topPump;
      TextView topPump = ViewBindings.findChildViewById(rootView, id);
      if (topPump == null) {
        break missingId;
      }

      id = R.id.updBody;
      TextView updBody = ViewBindings.findChildViewById(rootView, id);
      if (updBody == null) {
        break missingId;
      }

      id = R.id.updBox;
      LinearLayout updBox = ViewBindings.findChildViewById(rootView, id);
      if (updBox == null) {
        break missingId;
      }

      id = R.id.updGo;
      TextView updGo = ViewBindings.findChildViewById(rootView, id);
      if (updGo == null) {
        break missingId;
      }

      id = R.id.updTitle;
      TextView updTitle = ViewBindings.findChildViewById(rootView, id);
      if (updTitle == null) {
        break missingId;
      }

      // Runs only after every lookup succeeded; a root of another type makes this cast throw
      // ClassCastException.
      return new ActivityListBinding((LinearLayout) rootView, chips, empty, items, live, menu,
          nTotal, nUnseen, scroll, station, tabHome, tabRefresh, tabSettings, tabStats, topPump,
          updBody, updBox, updGo, updTitle);
    }
    // Converts the failing id into its resource name for the message; the NullPointerException
    // then ends the bind call, so no binding is returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
