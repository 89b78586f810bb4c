package co.ab180.AB.basic;

/**
 * Failure handed to OnErrorListener by Fetch, as a numeric code and a message.
 */
public interface Error {

    /**
     * Returns an error code
     *
     * @return error code
     */
    long getCode();

    /**
     * Returns an error message
     *
     * @return error message
     */
    String getMessage();
}
