/*
 * Base for lambda objects whose toString comes from Reflection.renderLambdaToString, failing with
 * IllegalStateException if that returns null.
 */
package app.runtime;

import java.io.Serializable;

public abstract class LambdaBase<R> implements Marker<R>, Serializable {
    public LambdaBase(int arity) {
    }

    @Override
    public String toString() {
        String rendered = Reflection.renderLambdaToString(this);
        Intrinsics.checkNotNull(rendered, "Reflection.renderLambdaToString(this)");
        return rendered;
    }
}
