package co.ab180.AB.listener;

/**
 * Callback for Fetch that receives the task's result of type T.
 */
public interface OnSuccessListener<T> {

    /**
     * Method to be invoked when the task succeeds
     * @param result Result of the task
     */
    void onSuccess(T result);
}
