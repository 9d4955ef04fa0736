package api;

/**
 * Receives a dialog's choice as a code and a value.
 */
public interface ResultCallback {
    void onResult(int code, int value);
}
