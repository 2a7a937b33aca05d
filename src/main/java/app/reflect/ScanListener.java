/*
 * Receives scanner callbacks: forwarded responses, start-task success and finish-task failure.
 */
package app.reflect;

public interface ScanListener {
    void onResponse(ScanResponse response);
    void onSuccess();
    void onFailure();
}
