package ui.compat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * Payload builder below API 31 (ContentInfoCompat.BuilderCompatImpl): collects the clip, the
 * source, the link URI and the extras.
 */
public final class PartsPayloadBuilder implements ContentPayloadBuilder {
    /** The clip. */
    public ClipData clip;
    /** The source, e.g. ContentInfo.SOURCE_INPUT_METHOD. */
    public int source;
    /**
     * Optional, and null unless setLinkUri is called.
     */
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public ContentPayload build() {
        // build may be called more than once. Each call gives a new payload of the fields as they
        // are then.
        return new ContentPayload(clip, source, linkUri, extras);
    }
}
