package ui.compat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/**
 * Content handed to a view, e.g. an image committed by an input method (androidx.core's
 * ContentInfoCompat, from core 1.5; the served core 1.3.2 has none): the platform's ContentInfo on
 * API 31 and up, or its parts.
 */
public final class ContentPayload {
    /** The platform object, or null when built from parts. */
    public final ContentInfo info;
    public final ClipData clip;
    public final int source;
    public final Uri linkUri;
    public final Bundle extras;

    /**
     * Built from parts, so info stays null and toContentInfo builds a platform object when asked.
     */
    public ContentPayload(ClipData clip, int source, Uri linkUri, Bundle extras) {
        this.info = null;
        this.clip = clip;
        this.source = source;
        this.linkUri = linkUri;
        this.extras = extras;
    }

    /**
     * Keeps the platform object, so toContentInfo hands back this same instance instead of
     * building another.
     */
    public ContentPayload(ContentInfo info) {
        this.info = info;
        this.clip = info.getClip();
        this.source = info.getSource();
        this.linkUri = info.getLinkUri();
        this.extras = info.getExtras();
    }

    /** The payload as the platform's ContentInfo (API 31 and up). */
    public ContentInfo toContentInfo() {
        if (info != null) {
            return info;
        }
        // Builds a fresh ContentInfo on every call. ContentInfo exists only from API 31, so this
        // path must not run below it.
        return new ContentInfo.Builder(clip, source).setLinkUri(linkUri).setExtras(extras).build();
    }
}
