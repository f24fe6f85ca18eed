/*
 * Stand-in for Flutter's event-channel types (obfuscated G2.c_2): d_2 is the stream handler
 * (c on listen, b on cancel) and b_2 the event sink (a sends one event).
 */
package G2;

public interface c_2 {
    interface d_2 {
        void c(Object arguments, b_2 events);

        void b(Object arguments);
    }

    interface b_2 {
        void a(Object event);
    }
}
