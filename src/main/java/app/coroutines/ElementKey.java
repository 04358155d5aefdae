/*
 * Context element type with one shared key, a singleton whose private constructor allows no second
 * instance.
 */
package app.coroutines;

public interface ElementKey extends CoroutineContext.Element
{
    ElementKey.SingletonKey KEY = ElementKey.SingletonKey.instance;

    final class SingletonKey implements CoroutineContext.Key<ElementKey>
    {
        static final ElementKey.SingletonKey instance = new ElementKey.SingletonKey();

        private SingletonKey() {
        }
    }
}
