/*
 * A mutable holder whose value can be read and replaced later.
 */
package co.ab180.AB.basic;

public class Reference<T> {
    public T value;

    public Reference() {}

    public Reference(T value) {
        this.value = value;
    }
}
