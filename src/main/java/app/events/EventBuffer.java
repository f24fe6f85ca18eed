/*
 * Queues player events and errors in one list and hands them to a sink once one is set. send and
 * error append and then flush. flush delivers everything pending in insertion order, with success
 * and error entries interleaved, and then empties the list. With no sink set, entries wait, and
 * setting a sink delivers the backlog at once.
 */
package app.events;

import java.util.ArrayList;

public final class EventBuffer {
    public PigeonResult sink;
    public boolean closed = false;
    public final ArrayList<Object> pending = new ArrayList<>();

    public void setSink(PigeonResult sinkResult) {
        this.sink = sinkResult;
        flush();
    }

    public void send(BaseEvent event) {
        add(event);
        flush();
    }

    public void error(String code, String message, Object details) {
        add(new ErrorEvent(code, message, details));
        flush();
    }

    public final void add(Object event) {
        // While closed, events are dropped rather than queued.
        if (closed) {
            return;
        }
        pending.add(event);
    }

    public final void flush() {
        if (sink == null) {
            return;
        }

        for (Object event : pending) {
            // Errors travel through the same list as ErrorEvent, so their order relative to other
            // events is kept; every other entry must be a BaseEvent or the cast throws.
            if (event instanceof ErrorEvent errorEvent) {
                sink.sendError(errorEvent.code, errorEvent.message, errorEvent.details);
            } else {
                sink.sendSuccess((BaseEvent) event);
            }
        }

        pending.clear();
    }

    public static class ErrorEvent {
        public String code;
        public String message;
        public Object details;

        public ErrorEvent(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }
}
