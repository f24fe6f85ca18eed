/*
 * Callback interface through which the player reports playback, track, session, position, error
 * and source changes; PlayerEventSender implements it by queueing events.
 */
package app.events;

/**
 * Abstraction of video player event reporting.
 */
public interface PlayerEventSink {
    void onPlayingChanged(boolean isPlaying);

    void onTrackSelected(String trackId);

    void onSessionStarted(PlayerSession session);

    void onPositionChanged(int windowIndex, int windowCount, long positionMs, int bufferedPercent);

    void onError(String code, String msg, Object errObj);

    void onSourceChanged(String source);
}
