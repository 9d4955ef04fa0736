package api;

public interface ResultListener {
    /**
     * Receives a result string together with the user id it belongs to.
     */
    public void onResult(String result,int user_id);
}
