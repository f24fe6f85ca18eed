/*
 * Stand-in for Flutter's method call (obfuscated m3.i_2): a is the method name, b the arguments,
 * and a(key) reads one entry of map arguments.
 */
package m3;

import java.util.Map;

public final class i_2 {
    public final String a;
    public final Object b;

    public i_2(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        if (b == null) return null;
        if (b instanceof Map) return (T) ((Map<?, ?>) b).get(key);
        throw new ClassCastException("arguments are not a map");
    }
}
