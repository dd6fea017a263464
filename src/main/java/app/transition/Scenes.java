package app.transition;

import androidx.transition.Scene;

/**
 * Leaving a scene root's scene.
 */
public final class Scenes {
    private Scenes() {
    }

    /** Runs the exit action of the scene a scene root is showing (its current-scene tag), if any. */
    public static void exitCurrentScene(Object currentScene) {
        // Anything else, null included, is ignored, so a root with no current scene does nothing.
        if (currentScene instanceof Scene) {
            ((Scene) currentScene).exit();
        }
    }
}
