package N;

import android.net.Uri;
import android.os.Bundle;

/**
 * Builder of a content payload for a view (androidx.core's ContentInfoCompat.BuilderCompat, from
 * core 1.5; the served core 1.3.2 has none). N.e_2 builds the parts; E.g builds the platform's
 * ContentInfo on API 31 and up.
 */
public interface d_2 {
    /** Sets the extras. */
    void a(Bundle extras);

    /** Sets the link URI. */
    void c(Uri linkUri);

    /** Builds the payload. */
    g k();
}
