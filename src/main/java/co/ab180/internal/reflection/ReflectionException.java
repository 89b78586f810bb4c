/*
 * Checked exception for reflective lookup or call failures, by message or cause.
 */
package co.ab180.internal.reflection;

public class ReflectionException extends Exception {
    public ReflectionException(String message) {
        super(message);
    }

    public ReflectionException(Throwable cause) {
        super(cause);
    }
}
