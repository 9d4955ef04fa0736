/*
 * Reports, as one boolean, whether an asynchronous load succeeded.
 */
package api;

public interface FinishListener {
    void onFinished(boolean done);
}
