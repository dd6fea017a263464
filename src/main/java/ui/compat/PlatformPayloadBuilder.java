/*
 * Forwards each setter straight to a platform ContentInfo.Builder that was given the clip and
 * source at construction.
 */
package ui.compat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/**
 * Payload builder on API 31 and up (androidx.core's ContentInfoCompat.BuilderCompat31Impl): builds
 * the platform's ContentInfo.
 */
public final class PlatformPayloadBuilder implements ContentPayloadBuilder {
    public final ContentInfo.Builder builder;

    public PlatformPayloadBuilder(ClipData clip, int source) {
        this.builder = new ContentInfo.Builder(clip, source);
    }

    @Override
    public void setExtras(Bundle extras) {
        builder.setExtras(extras);
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    @Override
    public ContentPayload build() {
        // The payload keeps the built ContentInfo, so its toContentInfo hands back this same
        // object instead of rebuilding it.
        return new ContentPayload(builder.build());
    }
}
