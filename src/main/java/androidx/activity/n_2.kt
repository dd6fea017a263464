package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.K_2
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import common.ModelFactory
import task.FullyDrawnRunnable
import viewmodel.ModelInitializer

/**
 * A lazy factory whose value of a selects what invoke builds from b.
 */
class n_2(
    @JvmField val b: ViewModelStoreOwner,
    @JvmField val a: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (a) {
            0 -> {
                (b as o_2).reportFullyDrawn()
                return Unit
            }

            1 -> {
                val activity = b as o_2
                // Case 0 of this class is passed in as the callback, so the result can trigger
                // reportFullyDrawn.
                return q_2(activity.f_3, n_2(activity, 0))
            }

            2 -> {
                val activity = b as o_2
                val reporter = d_2(activity, 1)
                val lazy = OnBackPressedDispatcher(reporter)
                // Below API 33 no registration happens, and the lazy value is returned as is.
                if (Build.VERSION.SDK_INT >= 33) {
                    // The observer has to be registered on the main thread
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        // Off the main thread, registration is posted and runs later, so it may
                        // not have happened yet when lazy is returned.
                        Handler(Looper.getMainLooper())
                            .post(FullyDrawnRunnable(activity, 1, lazy))
                    } else {
                        val reporter2 = h(lazy, activity)
                        activity.lifecycle.addObserver(reporter2)
                    }
                }
                return lazy
            }

            else -> {
                val activity = b
                val initializers = ArrayList<ModelInitializer>()
                // Only K_2 is registered, so the factory can create that class alone.
                initializers.add(ModelInitializer(K_2::class.java))
                val factory = ModelFactory(*initializers.toTypedArray())
                // The fixed key makes repeated calls on the same store return the same K_2.
                return ViewModelProvider(
                    activity.viewModelStore,
                    factory,
                ).get(
                    "androidx.lifecycle.internal.SavedStateHandlesVM",
                    K_2::class.java
                ) as K_2
            }
        }
    }
}
