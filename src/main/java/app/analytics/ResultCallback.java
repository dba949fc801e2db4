/*
 * Declares a callback that receives one result as an untyped Object.
 */
package app.analytics;

public interface ResultCallback {
    void onResult(Object object);
}
