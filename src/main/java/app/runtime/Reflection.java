package app.runtime;

import java.lang.reflect.Type;

public class Reflection {
    private Reflection() {
    }

    /**
     * Renders the lambda as its function type, the generic interface that its class implements,
     * e.g. "app.function.TwoArgFunction<java.lang.String, java.lang.Integer, java.lang.Boolean>";
     * a class with no interface of its own gives its superclass type.
     */
    public static String renderLambdaToString(LambdaBase<?> lambda) {
        // Only the first declared interface is rendered; a lambda class with several interfaces
        // shows just that one.
        Type[] interfaces = lambda.getClass().getGenericInterfaces();
        return (interfaces.length > 0 ? interfaces[0] : lambda.getClass().getGenericSuperclass()).getTypeName();
    }
}
