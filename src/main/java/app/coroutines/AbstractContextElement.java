/*
 * Base class for a context element that keeps the key given at construction and answers every
 * CoroutineContext operation by handing itself to the shared helpers in
 * CoroutineContext.Element.Defaults. Each method first rejects a null argument through
 * Intrinsics.checkNotNullParameter, which throws IllegalArgumentException naming the calling
 * method and parameter.
 */
package app.coroutines;

import app.function.TwoArgFunction;
import app.runtime.Intrinsics;

public abstract class AbstractContextElement implements CoroutineContext.Element {
    private final CoroutineContext.Key<?> key;

    public AbstractContextElement(CoroutineContext.Key<?> key)
    {
        // A null key fails here, before the field is assigned, so getKey cannot return null.
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key)
    {
        Intrinsics.checkNotNullParameter(key, "key");
        return CoroutineContext.Element.Defaults.minusKey(this, key);
    }

    public CoroutineContext plus(CoroutineContext context)
    {
        Intrinsics.checkNotNullParameter(context, "context");
        return CoroutineContext.Element.Defaults.plus(this, context);
    }

    @Override
    public <R> R fold(R initial, TwoArgFunction<? super R, ? super CoroutineContext.Element, ? extends R> operation)
    {
        Intrinsics.checkNotNullParameter(operation, "operation");
        return CoroutineContext.Element.Defaults.fold(this, initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key)
    {
        Intrinsics.checkNotNullParameter(key, "key");
        return CoroutineContext.Element.Defaults.get(this, key);
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
        return this.key;
    }
}
