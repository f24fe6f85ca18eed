/*
 * Turns player callbacks into event objects and queues them through an EventBuffer. create builds
 * the buffer, registers session callbacks whose attach and detach set or clear the buffer's sink,
 * and returns a sender over that buffer. Events reported before attachment are therefore held and
 * delivered on attach. Each callback maps to one event, except errors, which go through the
 * buffer's error path.
 */
package app.events;

import n3.b_2;

/**
 * Implementation that queues events in an EventBuffer.
 */
public final class PlayerEventSender implements PlayerEventSink {
    public final EventBuffer queue;

    public PlayerEventSender(EventBuffer buffer) {
        this.queue = buffer;
    }

    public static PlayerEventSender create(
            final b_2 messenger, String vid) {
        final EventBuffer buffer = new EventBuffer();

        // Attaching sets the sink and flushes anything queued; detaching clears it, so later
        // events wait in the buffer until the next attach.
        SessionCallbacks.Companion.register(
                messenger,
                new SessionCallbacks() {
                    @Override
                    public void onAttached(Object player,
                                           PigeonResult sink) {
                        buffer.setSink(sink);
                    }

                    @Override
                    public void onDetached(Object player) {
                        buffer.setSink(null);
                    }
                },
                vid);

        return fromQueue(buffer);
    }

    public static PlayerEventSender fromQueue(EventBuffer buffer) {
        return new PlayerEventSender(buffer);
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        queue.send(new PlayingChangedEvent(isPlaying));
    }

    @Override
    public void onTrackSelected(String trackId) {
        queue.send(new AudioTrackChangedEvent(trackId));
    }

    @Override
    public void onSessionStarted(PlayerSession player) {
        queue.send(new SessionStartedEvent(player));
    }

    @Override
    public void onPositionChanged(int windowIndex, int windowCount, long positionMs, int bufferedPercent) {
        // The event constructor takes the position first and then the window index and count,
        // unlike this method's parameter order.
        queue.send(new PositionChangedEvent(positionMs, windowIndex, windowCount, bufferedPercent));
    }

    @Override
    public void onError(String code, String msg, Object errObj) {
        queue.error(code, msg, errObj);
    }

    @Override
    public void onSourceChanged(String source) {
        queue.send(new SourceChangedEvent(source));
    }
}
