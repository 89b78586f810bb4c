package io.jalvato.internal.networking;

/**
 * Status and body of a finished request. The shared error responses are compared by reference.
 */
public class ABResponse {
    /**
     * Negative statuses never count as success, so isFailed is true for both. They are shared
     * instances, compared with ==.
     */
    public static final ABResponse ERROR_NO_NETWORK = new ABResponse(-1, null);
    public static final ABResponse ERROR_SEND = new ABResponse(-2, null);

    public int status;
    public String body;

    public ABResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public boolean isSuccess() {
        return 200 <= status && status < 300;
    }

    public boolean isFailed() {
        return !isSuccess();
    }
}
