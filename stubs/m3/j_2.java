/*
 * Stand-in for Flutter's method channel (obfuscated m3.j_2): e(handler) registers the handler
 * for this channel name on the messenger; d_2 is the reply (b success, a error, c not
 * implemented) and c_2 the handler.
 */
package m3;

public final class j_2 {
    private final b_2 messenger;
    private final String name;

    public j_2(b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(c_2 handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface c_2 {
        void a(i_2 call, d_2 result);
    }

    public interface d_2 {
        void a(String errorCode, String errorMessage, Object errorDetails);

        void b(Object result);

        void c();
    }
}
