/*
 * Stand-in for androidx.databinding:viewbinding's ViewBinding, which no registry here serves.
 * The image cropper's generated bindings implement it; only the member they use is written.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
