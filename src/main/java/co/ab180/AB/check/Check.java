/*
 * Null and zero-length count as empty; whitespace-only strings do not.
 */
package co.ab180.AB.check;

public class Check {
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
