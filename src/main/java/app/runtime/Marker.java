/*
 * Empty interface tagging lambda-like types with a result type parameter.
 */
package app.runtime;

public interface Marker<R> {
}
