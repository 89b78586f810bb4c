package co.ab180.AB.concurrent;

import co.ab180.AB.basic.Error;
import co.ab180.AB.listener.OnCompleteListener;
import co.ab180.AB.listener.OnErrorListener;
import co.ab180.AB.listener.OnSuccessListener;

/**
 * Holds one asynchronous outcome and replays it to a listener attached after it arrived. Once
 * DONE, every later success, complete or error call is ignored.
 */
public class Fetch<T> {

    public enum State {
        NONE,
        SUCCESS,
        COMPLETE,
        ERROR,
        DONE
    }

    protected State state = State.NONE;
    private OnSuccessListener<T> onSuccess;
    private OnCompleteListener onComplete;
    private OnErrorListener onError;
    private T result;
    private Error error;

    /**
     * The result is stored even when no listener is set, so that onSuccess can replay it later.
     */
    protected void success(T result) {
        if (state == State.DONE) return;
        this.result = result;
        state = State.SUCCESS;
        if (onSuccess == null) {
            // The complete listener runs anyway; the result stays for a later onSuccess.
            onComplete(onComplete);
            return;
        }
        onSuccess.onSuccess(result);
        complete();
    }

    protected void complete() {
        if (state == State.DONE) return;
        // Stays COMPLETE until a listener has actually run, and only then becomes DONE.
        state = State.COMPLETE;
        if (onComplete == null) return;
        onComplete.onComplete();
        state = State.DONE;
    }

    protected void error(Error error) {
        if (state == State.DONE) return;
        this.error = error;
        // As with success, an error with no listener stays in ERROR state so that onError can
        // replay it.
        state = State.ERROR;
        if (onError == null) return;
        onError.onError(error);
        state = State.DONE;
    }

    /**
     * Attaches callback for success
     *
     * @param onSuccess Callback for success
     */
    public Fetch<T> onSuccess(OnSuccessListener<T> onSuccess) {
        this.onSuccess = onSuccess;
        // Replays a result that arrived before this listener was attached.
        if (state == State.SUCCESS) success(result);
        return this;
    }

    /**
     * Attaches callback for complete
     *
     * @param onComplete Callback for complete
     */
    public Fetch<T> onComplete(OnCompleteListener onComplete) {
        this.onComplete = onComplete;
        if (state == State.COMPLETE) complete();
        // After a success that no success listener has taken, the listener runs at once and is
        // dropped, so the complete that follows a later onSuccess does not run it again.
        else if (state == State.SUCCESS && onComplete != null) {
            this.onComplete = null;
            onComplete.onComplete();
        }
        return this;
    }

    /**
     * Attaches callback for error
     *
     * @param onError Callback for error
     */
    public Fetch<T> onError(OnErrorListener onError) {
        this.onError = onError;
        if (state == State.ERROR) error(error);
        return this;
    }
}
