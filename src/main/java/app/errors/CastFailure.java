/*
 * ClassCastException subtype that only passes its message to the superclass.
 */
package app.errors;

public class CastFailure extends ClassCastException {
    public CastFailure(String message) {
        super(message);
    }
}
