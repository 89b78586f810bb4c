/*
 * Sign-up goal event named "jalvato.user.signup". Its setters match SignInEvent: each forwards one
 * piece of user identity to the tracker from JalvaTo.getTracker() instead of storing it on the
 * event, and returns this so calls can be chained.
 */
package io.jalvato.statistics.events.inapp;

import io.jalvato.JalvaTo;
import io.jalvato.statistics.events.GoalEvent;

import java.util.HashMap;

public class SignUpEvent extends GoalEvent {
    public SignUpEvent() {
        super("jalvato.user.signup");
    }

    public SignUpEvent setUserId(String userId) {
        JalvaTo.getTracker().setUserId(userId);
        return this;
    }

    public SignUpEvent setUserEmail(String userEmail) {
        JalvaTo.getTracker().setUserEmail(userEmail);
        return this;
    }

    public SignUpEvent setUserPhoneNumber(String userPhone) {
        JalvaTo.getTracker().setUserPhoneNumber(userPhone);
        return this;
    }

    public SignUpEvent setUserAlias(HashMap<String, String> userAlias) {
        JalvaTo.getTracker().setUserAlias(userAlias);
        return this;
    }
}
