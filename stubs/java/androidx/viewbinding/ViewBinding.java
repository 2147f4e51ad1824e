/*
 * Stand-in for androidx.databinding:viewbinding, which no registry here serves: the one member
 * that generated bindings implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
