package app.coroutines;

import app.function.TwoArgFunction;
import app.runtime.Intrinsics;

/**
 * An indexed set of elements, each found by its key.
 */
public interface CoroutineContext {

    <R> R fold(R initial, TwoArgFunction<? super R, ? super CoroutineContext.Element, ? extends R> operation);

    <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key);

    /**
     * The shown implementations return the same instance when the key is absent; plus and
     * CombinedContext rely on that identity.
     */
    CoroutineContext minusKey(CoroutineContext.Key<?> key);

    interface Key<E extends CoroutineContext.Element> {
    }

    /**
     * A single element is a context holding just itself.
     */
    interface Element extends CoroutineContext {

        CoroutineContext.Key<?> getKey();

        final class Defaults {
            private Defaults() {
            }

            @SuppressWarnings("unchecked")
            public static <E extends CoroutineContext.Element> E get(CoroutineContext.Element element, CoroutineContext.Key<E> key) {
                // Keys match through areEqual, so two null keys would also match. The cast is
                // unchecked, so a key must only be given to elements of its own type E.
                return Intrinsics.areEqual(element.getKey(), key) ? (E) element : null;
            }

            public static <R> R fold(CoroutineContext.Element element, R initial, TwoArgFunction<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
                return operation.invoke(initial, element);
            }

            public static CoroutineContext minusKey(CoroutineContext.Element element, CoroutineContext.Key<?> key) {
                return Intrinsics.areEqual(element.getKey(), key) ? EmptyContext.instance : element;
            }

            /**
             * Adds the other context's elements one by one; an element with a key already present
             * replaces the older one, so an empty context gives the element back unchanged.
             */
            public static CoroutineContext plus(CoroutineContext.Element element, CoroutineContext context) {
                // Folds the other context oldest first, starting from this element. Each added
                // element first removes any holder of its key, then goes on the right. Example: a
                // plus (b plus a2) folds to b then A.
                return context.fold((CoroutineContext) element, (acc, added) -> {
                    CoroutineContext rest = acc.minusKey(added.getKey());
                    // Skips wrapping the empty context, since a single element stands for itself.
                    return rest == EmptyContext.instance ? added : new CombinedContext(rest, added);
                });
            }
        }
    }
}
