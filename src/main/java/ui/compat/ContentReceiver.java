package ui.compat;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

/**
 * Hands content to a view (androidx.core's ViewCompat.performReceiveContent, from core 1.5).
 */
public final class ContentReceiver {
    private ContentReceiver() {
    }

    /**
     * Returns the part of the payload the view did not take, or null when it took all. From API 31
     * the view's own performReceiveContent decides; before that no view here takes content this
     * way, so the whole payload comes back.
     */
    public static ContentPayload performReceiveContent(View view, ContentPayload payload) {
        if (Build.VERSION.SDK_INT >= 31) {
            ContentInfo rest = view.performReceiveContent(payload.toContentInfo());
            // A null rest means the view took everything. Otherwise the rest is wrapped and keeps
            // its platform object.
            return rest == null ? null : new ContentPayload(rest);
        }
        // Below API 31 nothing is consumed, so callers must handle the whole payload themselves.
        return payload;
    }
}
