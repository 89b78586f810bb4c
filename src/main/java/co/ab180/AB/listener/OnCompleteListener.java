package co.ab180.AB.listener;

/**
 * Callback for Fetch, run when the task reaches its complete step.
 */
public interface OnCompleteListener {

    /**
     * Method to be invoked when the task is complete
     */
    void onComplete();
}
