/*
 * App lifecycle states that ApplicationStateManager publishes and LifecycleTracker observes. Each
 * state carries an int code, and several states share the same code.
 */
package io.jalvato.statistics.page;

public enum AppActiveState {


    SESSIONSTART(1),
    SESSIONACTIVE(1),
    START(1),
    ACTIVE(1),
    INACTIVE(2),
    OFF_CANCELLED(1),
    DEEPLINKINSTALL(1),
    INSTALL(1),
    DEEPLINKLAUNCH(1),
    LAUNCH(1),
    FROEGROUND(1),
    BACKGROUND(2),
    OFF(3);


    int state;
    AppActiveState(int state) {
        this.state = state;
    }

    /**
     * An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException.
     */
    static AppActiveState fromOrdinal(int ordinal) {
        return values()[ordinal];
    }

}
