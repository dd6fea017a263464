/*
 * Starts an intent for a result; request codes 102 and 103 are used.
 */
package app.util;

import android.content.Intent;

public interface FileChooserCallback {
    void launch(Intent intent, int requestCode);
}
