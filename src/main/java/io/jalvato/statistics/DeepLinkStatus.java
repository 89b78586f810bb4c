package io.jalvato.statistics;

import io.jalvato.internal.ObserverListWithState;

/**
 * Whether a deep link click is being handled; launch events are held back while it is.
 */
public class DeepLinkStatus extends ObserverListWithState<DeepLinkStatus.State> {
    public enum State {
        NONE,
        DEEP_LINK_CLICKED
    }

    private static DeepLinkStatus instance;

    /**
     * Synchronized, so concurrent first calls share one instance, which starts in NONE.
     */
    public static synchronized DeepLinkStatus getInstance() {
        if (instance == null) {
            instance = new DeepLinkStatus();
        }
        return instance;
    }

    private DeepLinkStatus() {
        currentState = State.NONE;
    }
}
