package ui.compat;

import android.net.Uri;
import android.os.Bundle;

/**
 * Builder of a content payload for a view (androidx.core's ContentInfoCompat.BuilderCompat, from
 * core 1.5; the served core 1.3.2 has none). PartsPayloadBuilder builds the parts;
 * PlatformPayloadBuilder builds the platform's ContentInfo on API 31 and up.
 */
public interface ContentPayloadBuilder {
    /** Sets the extras. */
    void setExtras(Bundle extras);

    /** Sets the link URI. */
    void setLinkUri(Uri linkUri);

    /** Builds the payload. */
    ContentPayload build();
}
