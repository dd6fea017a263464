package params;

/**
 * Stand-in for the version answer of Espressif's BluFi client library (not served): the board's
 * BluFi version as {major, minor}.
 */
public final class VersionResponse {

    public int[] versions = new int[2];
}
