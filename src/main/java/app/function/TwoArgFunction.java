/*
 * Function of two arguments returning a result, used by fold as its step.
 */
package app.function;

public interface TwoArgFunction<P1, P2, R>
{
    R invoke(P1 argOne, P2 argTwo);
}
