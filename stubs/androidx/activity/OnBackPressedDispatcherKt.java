/*
 * Stand-in for androidx.activity:activity-ktx's OnBackPressedDispatcher.addCallback extension,
 * which no registry here serves. The image cropper's CropImageActivity calls the Kotlin default-
 * argument form addCallback$default, so that is the form written here.
 */
package androidx.activity;

import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class OnBackPressedDispatcherKt {
    private OnBackPressedDispatcherKt() {
    }

    /** Adds a callback running onBackPressed, bound to the owner's lifecycle when one is given. */
    public static OnBackPressedCallback addCallback(OnBackPressedDispatcher dispatcher, LifecycleOwner owner,
            boolean enabled, Function1<OnBackPressedCallback, Unit> onBackPressed) {
        OnBackPressedCallback callback = new OnBackPressedCallback(enabled) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed.invoke(this);
            }
        };
        if (owner != null) {
            dispatcher.addCallback(owner, callback);
        } else {
            dispatcher.addCallback(callback);
        }
        return callback;
    }

    /** Kotlin's default-argument bridge: mask bit 1 leaves out the owner, bit 2 the enabled flag. */
    public static OnBackPressedCallback addCallback$default(OnBackPressedDispatcher dispatcher, LifecycleOwner owner,
            boolean enabled, Function1<OnBackPressedCallback, Unit> onBackPressed, int mask, Object unused) {
        return addCallback(dispatcher, (mask & 1) != 0 ? null : owner, (mask & 2) != 0 || enabled, onBackPressed);
    }
}
