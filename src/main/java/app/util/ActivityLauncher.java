/*
 * Receives a success flag and a file path, which is null on failure.
 */
package app.util;

public interface ActivityLauncher {
    void onResult(boolean success, String path);
}
