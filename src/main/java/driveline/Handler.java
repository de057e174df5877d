/*
 * Callback given one value at a time, such as a listed name or a query record.
 */
package driveline;

@FunctionalInterface
public interface Handler<T> {
    void handle(T self);
}
