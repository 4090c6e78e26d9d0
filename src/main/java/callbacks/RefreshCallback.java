/*
 * The result of a background step: either success, or the error that stopped it.
 */
package callbacks;

/**
 * Told when a background step (download, unpack, fetch, delete) has finished.
 */
public interface RefreshCallback {
    void onSuccess();

    void onError(Throwable e);
}
