package blufi;

import android.util.Log;

/**
 * Logger of the BluFi screens: {@link #tag} is the tag.
 */
public final class BlufiLog {

    public final String tag;

    public BlufiLog(Class<?> owner) {
        // The simple name only, e.g. BlufiActivity, without the package.
        this.tag = owner.getSimpleName();
    }

    public void info(String message) {
        Log.i(tag, message);
    }
}
