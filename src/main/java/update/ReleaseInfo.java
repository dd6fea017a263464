package update;

/**
 * The newest release as the release check reads it. A versionCode of -1 marks a failed request,
 * with the HTTP response message in {@link #message}.
 */
public final class ReleaseInfo {

    /**
     * Parsed from the release tag. It is -1 when the request failed.
     */
    public long versionCode;
    public String message;
    /** The release page, opened by the update dialog. */
    public String url;
}
