/*
 * Single-method contract that renders a value of type T as a string.
 */
package app.connector;

public interface Formatter<T> {
  String format(T value);
}
