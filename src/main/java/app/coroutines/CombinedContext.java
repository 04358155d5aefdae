/*
 * Keeps a context as a left-leaning chain, where each node pairs an older context with the element
 * added last. fold therefore visits elements oldest first, and get checks the newest element
 * before searching further left. minusKey rebuilds only the part of the chain above the removed
 * element.
 */
package app.coroutines;

import app.function.TwoArgFunction;
import app.runtime.Intrinsics;

/**
 * A context of two or more elements: the left context plus one element added last.
 */
final class CombinedContext implements CoroutineContext {
    private final CoroutineContext left;
    private final CoroutineContext.Element element;

    CombinedContext(CoroutineContext left, CoroutineContext.Element element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public <R> R fold(R initial, TwoArgFunction<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        // The left side is folded first, so the operation sees this node's element last.
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        E found = element.get(key);
        return found != null ? found : left.get(key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (element.get(key) != null) {
            return left;
        }
        CoroutineContext newLeft = left.minusKey(key);
        // When nothing below changed, this node is returned as it is, so a caller can detect a
        // no-op removal by identity.
        if (newLeft == left) {
            return this;
        }
        // When the removal empties the left side, the lone element is returned as its own context
        // instead of being wrapped around the empty context.
        return newLeft == EmptyContext.instance ? element : new CombinedContext(newLeft, element);
    }
}
