package update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "latest release" JSON of the repository. The release's tag names the app's version
 * code, with or without a leading "v" (for example "v2").
 */
public final class UpdateCheck {

    private UpdateCheck() {
    }

    public static ReleaseInfo parseRelease(JSONObject json) throws JSONException {
        String tag = json.getString("tag_name");
        // Drops one leading "v" or "V" only. "v2" and "V2" give 2, "2" stays 2, and "vv2" fails.
        String code = tag.startsWith("v") || tag.startsWith("V") ? tag.substring(1) : tag;
        ReleaseInfo info = new ReleaseInfo();
        try {
            // Surrounding spaces are trimmed. A tag like "2.1" throws, and it surfaces as a
            // JSONException, so callers handle a single exception type.
            info.versionCode = Long.parseLong(code.trim());
        } catch (NumberFormatException e) {
            throw new JSONException("tag_name is not a version code: " + tag);
        }
        // With no release name, the tag itself is the message.
        info.message = json.optString("name", tag);
        info.url = json.optString("html_url", null);
        return info;
    }
}
