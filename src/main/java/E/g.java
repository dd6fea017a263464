package E;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import N.d_2;

/**
 * Payload builder on API 31 and up (androidx.core's ContentInfoCompat.BuilderCompat31Impl): builds
 * the platform's ContentInfo.
 */
public final class g implements d_2 {
    public final ContentInfo.Builder builder;

    public g(ClipData clip, int source) {
        this.builder = new ContentInfo.Builder(clip, source);
    }

    @Override
    public void a(Bundle extras) {
        builder.setExtras(extras);
    }

    @Override
    public void c(Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    @Override
    public N.g k() {
        return new N.g(builder.build());
    }
}
