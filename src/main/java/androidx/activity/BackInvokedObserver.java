package androidx.activity;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Joins the system back gesture of API 33+ to an OnBackPressedDispatcher (what activity 1.9's
 * dispatcher.setOnBackInvokedDispatcher does): when the activity is created, a back-invoked
 * callback is registered on its window that runs the dispatcher's back handling.
 */
public final class BackInvokedObserver implements LifecycleEventObserver {
    public final OnBackPressedDispatcher dispatcher;
    public final Activity activity;

    public BackInvokedObserver(OnBackPressedDispatcher dispatcher, Activity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // The version check must stay ahead of getOnBackInvokedDispatcher, which exists only from
        // API 33. Each ON_CREATE registers one more callback, and nothing here unregisters it.
        if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, dispatcher::onBackPressed);
        }
    }
}
