package androidx.activity;

import android.app.Instrumentation;
import android.content.Intent;

import androidx.fragment.app.ActivityResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity results by request code (androidx.activity's ActivityResultRegistry, from activity 1.2;
 * the served activity 1.1.0 has none): the key a request code belongs to, the callback registered
 * under a key, the keys launched and waiting for a result, and results that came while no callback
 * was registered. ModeRunnable cases 0 and 1 hand results to it.
 */
public final class ActivityResultRegistry {
    /** Request code to key. */
    public final Map<Integer, String> rcToKey = new HashMap<>();
    /** Key to its registered callback. */
    public final Map<String, Binding> keyToCallback = new HashMap<>();
    /** Keys launched and not answered yet. */
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    /** Results, as delivered, kept for a key until a callback is registered. */
    public final Map<String, Object> parsedPendingResults = new HashMap<>();
    /** Result codes and data kept for a key until a callback is registered. */
    public final Map<String, Instrumentation.ActivityResult> pendingResults = new HashMap<>();

    /** A callback registered under a key. */
    public static final class Binding {
        public final ActivityResultCallback callback;

        public Binding(ActivityResultCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * Delivers the result of requestCode (result code and data) to the callback of its key when
     * that key was launched, otherwise keeps it for the key. False for an unknown request code.
     */
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        // An unknown request code stores nothing, so no pending entry is made and the callback is
        // never touched.
        String key = rcToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        Binding binding = keyToCallback.get(key);
        Instrumentation.ActivityResult result = new Instrumentation.ActivityResult(resultCode, data);
        // Delivery needs a non-null callback and the key still in launchedKeys. Remove succeeds
        // once per entry, so a key launched once gets at most one delivery.
        if (binding != null && binding.callback != null && launchedKeys.remove(key)) {
            binding.callback.onActivityResult(result);
        } else {
            // A newer raw result replaces any parsed one, so a key never holds both pending forms.
            parsedPendingResults.remove(key);
            pendingResults.put(key, result);
        }
        return true;
    }
}
