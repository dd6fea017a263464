package N;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * Payload builder below API 31 (ContentInfoCompat.BuilderCompatImpl): collects the clip, the
 * source, the link URI and the extras.
 */
public final class e_2 implements d_2 {
    /** The clip. */
    public ClipData b;
    /** The source, e.g. 2 for an input method. */
    public int c;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void a(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public void c(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public g k() {
        return new g(b, c, linkUri, extras);
    }
}
