package io.jalvato;

/**
 * Server addresses. The system properties jalvato.host and jalvato.secondaryHost point the SDK at
 * another server, such as a stand-in on this machine.
 */
public class Constants {
    private static final String DEFAULT_HOST = "https://api.jalvato.io";
    private static final String DEFAULT_SECONDARY_HOST = "https://api-secondary.jalvato.io";

    public static String getHost() {
        // Read on every call, so setting the property later still redirects the requests built
        // after that.
        return System.getProperty("jalvato.host", DEFAULT_HOST);
    }

    public static String getSecondaryHost() {
        return System.getProperty("jalvato.secondaryHost", DEFAULT_SECONDARY_HOST);
    }
}
