/*
 * Static null and equality checks whose exceptions have their stack traces cut so the top frame is
 * the caller rather than this class.
 */
package app.runtime;

import java.util.Arrays;

public class Intrinsics {
    private Intrinsics() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void checkNotNull(Object value, String expression) {
        if (value == null) {
            IllegalStateException exception = new IllegalStateException(expression + " must not be null");
            throw cleanThrowable(exception);
        }
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            throwParamNull(paramName);
            // throwParamNull always throws, so this line is not reached; it lets the compiler
            // treat the branch as ending.
            throw null;
        }

    }

    private static <T extends Throwable> T cleanThrowable(T throwable) {
        trimFramesBelow(throwable, Intrinsics.class.getName());
        return throwable;
    }

    // Drops all stack frames up to and including the last one of the given class
    static <T extends Throwable> T trimFramesBelow(T throwable, String className) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;

        for(int index = 0; index < length; ++index) {
            if (className.equals(stackTrace[index].getClassName())) {
                lastIndex = index;
            }
        }

        // If no frame matched, lastIndex goes from -1 to 0 and the whole trace is kept; with
        // matches at indexes 0 and 2 in a five-frame trace, frames 3 and 4 remain.
        ++lastIndex;
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex, length));
        return throwable;
    }

    private static void throwParamNull(String paramName) {
        // On the usual frame layout, index 3 steps past getStackTrace, throwParamNull and
        // checkNotNullParameter to the method whose parameter was null.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        IllegalArgumentException exception = new IllegalArgumentException("Parameter specified as non-null is null: method " + className + "." + methodName + ", parameter " + paramName);
        throw cleanThrowable(exception);
    }
}
