// Stand-in for androidx.viewbinding (not served on Maven Central): only what the binding classes use.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
