package co.ab180.AB.listener;

import co.ab180.AB.basic.Error;

/**
 * Callback for Fetch that receives the Error that ended the task.
 */
public interface OnErrorListener {

    /**
     * Method to be invoked when an error occurred
     * @param error Error that occurred
     */
    void onError(Error error);
}
