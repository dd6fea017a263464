package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModelStoreOwner
import common.ModelFactory
import task.BackDispatcherRunnable
import viewmodel.ModelInitializer

/**
 * A lazy factory whose mode selects what invoke builds from owner.
 */
class ComponentActivityLazy(
    @JvmField val owner: ViewModelStoreOwner,
    @JvmField val mode: Int,
) : () -> Any? {

    /**
     * Modes 0 to 2 cast owner to FullyDrawnActivity and throw ClassCastException for any other
     * owner. Every other mode uses only the view model store.
     */
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                (owner as FullyDrawnActivity).reportFullyDrawn()
                // Unit is returned so this case can serve as the no-result report function of
                // FullyDrawnReporter.
                return Unit
            }

            1 -> {
                val activity = owner as FullyDrawnActivity
                // Case 0 of this class is passed in as the callback, so the result can trigger
                // reportFullyDrawn.
                return FullyDrawnReporter(
                    activity.reportFullyDrawnExecutor,
                    ComponentActivityLazy(activity, 0),
                )
            }

            2 -> {
                val activity = owner as FullyDrawnActivity
                // Back presses that no callback takes fall back to the activity's own
                // onBackPressed through BackFallbackRunnable mode 1.
                val lazy = OnBackPressedDispatcher(BackFallbackRunnable(activity, 1))
                // Below API 33 no registration happens, and the lazy value is returned as is.
                if (Build.VERSION.SDK_INT >= 33) {
                    // The observer has to be registered on the main thread
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        // Off the main thread, registration is posted and runs later, so it may
                        // not have happened yet when lazy is returned.
                        Handler(Looper.getMainLooper())
                            .post(BackDispatcherRunnable(activity, 1, lazy))
                    } else {
                        // On the main thread the observer is added at once, before lazy is
                        // returned.
                        activity.lifecycle.addObserver(BackInvokedObserver(lazy, activity))
                    }
                }
                return lazy
            }

            else -> {
                val activity = owner
                val initializers = ArrayList<ModelInitializer>()
                // Only SavedStateHandlesVM is registered, so the factory can create that class
                // alone.
                initializers.add(ModelInitializer(SavedStateHandlesVM::class.java))
                val factory = ModelFactory(*initializers.toTypedArray())
                // The fixed key makes repeated calls on the same store return the same
                // SavedStateHandlesVM.
                return ViewModelProvider(
                    activity.viewModelStore,
                    factory,
                ).get(
                    "androidx.lifecycle.internal.SavedStateHandlesVM",
                    SavedStateHandlesVM::class.java
                ) as SavedStateHandlesVM
            }
        }
    }
}
