package androidx.fragment.app;

import androidx.transition.Scene;

/**
 * Small shared helpers of the library copies: string joins and leaving a scene root's scene.
 */
public final class n_2 {
    private n_2() {
    }

    /** text followed by the number. */
    public static String d(String text, int number) {
        return text + number;
    }

    /** first followed by second. */
    public static String f(String first, String second) {
        return first + second;
    }

    /** Runs the exit action of the scene a scene root is showing (its current-scene tag), if any. */
    public static void i(Object currentScene) {
        if (currentScene instanceof Scene) {
            ((Scene) currentScene).exit();
        }
    }
}
