package blufi;

import android.util.Log;

/**
 * Logger of the BluFi screens: {@link #a} is the tag.
 */
public final class BlufiLog {

    public final String a;

    public BlufiLog(Class<?> owner) {
        this.a = owner.getSimpleName();
    }

    public void info(String message) {
        Log.i(a, message);
    }
}
