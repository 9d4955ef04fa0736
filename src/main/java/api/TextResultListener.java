package api;

public interface TextResultListener {
    /**
     * Receives a text value together with the key it belongs to.
     */
    public  void  onTextReceived(String key , String text);
}
