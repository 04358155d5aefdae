/*
 * Tests the context rules with elements on three distinct keys. The empty context holds nothing,
 * and an element acts as a one-entry context. plus keeps the newer element for each key, and
 * minusKey removes from either side of a combined context. A null argument fails with a message
 * naming the class and method that received it. names folds a context into its element names,
 * which exposes the fold order.
 */
package app.coroutines;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoroutineContextTest {
    /**
     * The anonymous keys are distinct objects with Object equality, so each key matches only
     * itself.
     */
    static final CoroutineContext.Key<El> KA = new CoroutineContext.Key<El>() {}, KB = new CoroutineContext.Key<El>() {},
            KC = new CoroutineContext.Key<El>() {};

    static class El extends AbstractContextElement {
        final String name;
        El(CoroutineContext.Key<El> key, String name) { super(key); this.name = name; }
    }

    /**
     * a and a2 share KA, so combining them tests replacement.
     */
    final El a = new El(KA, "a"), a2 = new El(KA, "A"), b = new El(KB, "b"), c = new El(KC, "c");

    static String names(CoroutineContext ctx) {
        return ctx.fold("", (acc, e) -> acc + ((El) e).name);
    }

    @Test
    public void emptyContextHoldsNothing() {
        EmptyContext empty = EmptyContext.instance;
        assertEquals("x", empty.fold("x", (acc, e) -> { throw new AssertionError(); }));
        assertNull(empty.get(KA));
        assertSame(empty, empty.minusKey(KA));
    }

    @Test
    public void elementGetAndMinusKeyByOwnAndOtherKey() {
        assertSame(a, a.get(KA));
        assertNull(a.get(KB));
        assertSame(EmptyContext.instance, a.minusKey(KA));
        assertSame(a, a.minusKey(KB));
        assertEquals("a", names(a));
    }

    @Test
    public void plusOfDifferentKeysFoldsToBothInOrder() {
        CoroutineContext ab = a.plus(b);
        assertEquals("ab", names(ab));
        assertSame(a, ab.get(KA));
        assertSame(b, ab.get(KB));
        assertNull(ab.get(KC));
        assertSame(a, a.plus(EmptyContext.instance));
    }

    @Test
    public void plusOfSameKeyKeepsNewer() {
        assertSame(a2, a.plus(a2));
        // a2 replaces a and ends up last in fold order, so the names come out as b then A.
        assertEquals("bA", names(a.plus(b.plus(a2))));
    }

    @Test
    public void minusKeyOnCombinedRemovesEitherSide() {
        CoroutineContext ab = a.plus(b);
        assertSame(a, ab.minusKey(KB));
        assertSame(b, ab.minusKey(KA));
        // The unchanged combined context must come back as the same instance.
        assertSame(ab, ab.minusKey(KC));
        // Removing KA from the deepest left drops a and leaves b and c in their original order.
        assertEquals("bc", names(a.plus(b.plus(c)).minusKey(KA)));
    }

    @Test
    public void nullKeyRejectedNamingTheMethod() {
        String p = "Parameter specified as non-null is null: method app.coroutines.";
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> EmptyContext.instance.get(null));
        assertEquals(p + "EmptyContext.get, parameter key", e.getMessage());
        // The top stack frame must belong to EmptyContext itself, not to a helper frame.
        assertEquals(EmptyContext.class.getName(), e.getStackTrace()[0].getClassName());
        e = assertThrows(IllegalArgumentException.class, () -> a.minusKey(null));
        assertEquals(p + "AbstractContextElement.minusKey, parameter key", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> a.plus(b).get(null));
        assertEquals(p + "CombinedContext.get, parameter key", e.getMessage());
        // The element constructor checks its key too, and the message names it as <init>.
        e = assertThrows(IllegalArgumentException.class, () -> new El(null, "n"));
        assertEquals(p + "AbstractContextElement.<init>, parameter key", e.getMessage());
    }
}
