/*
 * Requests permissions under a code; codes 100, 101 and 104 are used.
 */
package app.util;

public interface PermissionCallback {
    void requestPermissions(String[] permissions, int requestCode);
}
