/*
 * Wraps a sink object, forwarding success values to its a method and error triples to its b
 * method.
 */
package app.events;

import n3.c_2;

public final class PigeonResult {
    public final c_2.b_2 sink;

    public PigeonResult(c_2.b_2 sink) {
        this.sink = sink;
    }

    public final void sendError(String errorCode, String errorMessage, Object errorDetails) {
        sink.b(errorCode, errorMessage, errorDetails);
    }

    public final void sendSuccess(Object event) {
        sink.a(event);
    }
}
