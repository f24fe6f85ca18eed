/*
 * Stand-in for Flutter's event channel (obfuscated m3.c_2): d(handler) registers the stream
 * handler for this channel name on the messenger.
 */
package m3;

import G2.c_2.d_2;

public final class c_2 {
    private final b_2 messenger;
    private final String name;

    public c_2(b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void d(d_2 handler) {
        messenger.setStreamHandler(name, handler);
    }
}
