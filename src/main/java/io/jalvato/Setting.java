/*
 * Sends the hashed-user-info flag to the tracker when one exists, otherwise stores it in the
 * shared Config.
 */
package io.jalvato;

public class Setting {
    public void setIsUserInfoHashed(Boolean isUserInfoHashed) {
        if (JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setIsUserInfoHashed(isUserInfoHashed);
        } else {
            Config.getInstance().setHashedUserInfo(isUserInfoHashed);
        }
    }
}
