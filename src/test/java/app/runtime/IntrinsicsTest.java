/*
 * Tests null-aware equality, the message and top stack frame of checkNotNull failures, and the way
 * a lambda renders as its function type.
 */
package app.runtime;

import static org.junit.Assert.*;

import app.function.TwoArgFunction;
import org.junit.Test;

public class IntrinsicsTest {
    /**
     * X gives LambdaBase a generic interface to render; the anonymous LambdaBase subclass below
     * has no interface, so it renders as its superclass type.
     */
    static class X extends LambdaBase<Boolean> implements TwoArgFunction<String, Integer, Boolean> {
        X() { super(2); }
        public Boolean invoke(String s, Integer i) { return true; }
    }

    @Test
    public void areEqualHandlesNulls() {
        assertTrue(Intrinsics.areEqual(null, null));
        assertFalse(Intrinsics.areEqual(null, "a"));
        assertFalse(Intrinsics.areEqual("a", null));
        // new String forces a separate object, so equality must go by equals, not identity.
        assertTrue(Intrinsics.areEqual("a", new String("a")));
    }

    @Test
    public void checkNotNullThrowsFromTheCaller() {
        Intrinsics.checkNotNull("v", "X");
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> Intrinsics.checkNotNull(null, "X"));
        assertEquals("X must not be null", e.getMessage());
        // The top frame must be this test class, the caller of checkNotNull.
        assertEquals(IntrinsicsTest.class.getName(), e.getStackTrace()[0].getClassName());
    }

    @Test
    public void lambdaToStringRendersItsFunctionType() {
        assertEquals("app.function.TwoArgFunction<java.lang.String, java.lang.Integer, java.lang.Boolean>", new X().toString());
        assertEquals("app.runtime.LambdaBase<java.lang.Boolean>", new LambdaBase<Boolean>(0) {}.toString());
    }
}
