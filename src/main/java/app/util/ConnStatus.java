/*
 * Three connection states with no fields or behavior of their own.
 */
package app.util;

public enum ConnStatus {
    CONN,
    DISCONN,
    CONNECTING
}
