/*
 * Sign-in goal event, sent under the name "jalvato.user.signin". Its chained setters write the
 * user's identity to the shared tracker from JalvaTo.getTracker() rather than to the event itself,
 * and each setter returns this.
 */
package io.jalvato.statistics.events.inapp;

import io.jalvato.JalvaTo;
import io.jalvato.statistics.events.GoalEvent;

import java.util.HashMap;

public class SignInEvent extends GoalEvent {
    public SignInEvent() {
        super("jalvato.user.signin");
    }

    public SignInEvent setUserId(String userId) {
        JalvaTo.getTracker().setUserId(userId);
        return this;
    }

    public SignInEvent setUserEmail(String userEmail) {
        JalvaTo.getTracker().setUserEmail(userEmail);
        return this;
    }

    public SignInEvent setUserPhoneNumber(String userPhone) {
        JalvaTo.getTracker().setUserPhoneNumber(userPhone);
        return this;
    }

    public SignInEvent setUserAlias(HashMap<String, String> userAlias) {
        JalvaTo.getTracker().setUserAlias(userAlias);
        return this;
    }
}
