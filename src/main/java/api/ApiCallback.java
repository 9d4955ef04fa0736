package api;

/**
 * Receives a server answer: the response body, or null after a network error.
 */
public interface ApiCallback {
    void onResponse(String response);
}
