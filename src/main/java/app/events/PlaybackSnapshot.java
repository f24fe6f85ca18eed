/*
 * Mutable pair of an enabled flag and an optional timestamp; the copy constructor copies both
 * fields and shares the same Long.
 */
package app.events;

public class PlaybackSnapshot {
    public boolean enabled;
    public Long timestampMs;

    public PlaybackSnapshot() {
    }

    public PlaybackSnapshot(PlaybackSnapshot source) {
        this.enabled = source.enabled;
        this.timestampMs = source.timestampMs;
    }
}
