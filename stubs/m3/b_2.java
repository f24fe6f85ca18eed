/*
 * Stand-in for Flutter's binary messenger (obfuscated m3.b_2). Values pass as Java objects, as
 * the standard codec would give them; the Dart side is played by calling invokeMethod, listen and
 * cancel by channel name.
 */
package m3;

import G2.c_2;
import java.util.HashMap;
import java.util.Map;

public final class b_2 {
    private final Map<String, j_2.c_2> methodHandlers = new HashMap<>();
    private final Map<String, c_2.d_2> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, j_2.c_2 handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, c_2.d_2 handler) {
        streamHandlers.put(channel, handler);
    }

    /** Delivers a call as the Dart side would; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, j_2.d_2 result) {
        j_2.c_2 handler = methodHandlers.get(channel);
        if (handler == null) {
            result.c();
            return;
        }
        handler.a(new i_2(method, arguments), result);
    }

    public boolean listen(String channel, Object arguments, c_2.b_2 sink) {
        c_2.d_2 handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.c(arguments, sink);
        return true;
    }

    public boolean cancel(String channel, Object arguments) {
        c_2.d_2 handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.b(arguments);
        return true;
    }
}
