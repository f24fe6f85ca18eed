/*
 * An event carrying the selected audio track id, with conversion to and from a one-element list
 * and value-based equality. toList puts the id at index 0 and Companion.fromList reads it back
 * from there, so the two must keep the same layout.
 */
package app.events;

import java.util.Collections;
import java.util.List;

public final class AudioTrackChangedEvent extends BaseEvent {
    public static final Companion Companion = new Companion();
    public final String selectedTrackId;

    public AudioTrackChangedEvent(String selectedTrackId) {
        this.selectedTrackId = selectedTrackId;
    }

    public final List<Object> toList() {
        return Collections.singletonList(selectedTrackId);
    }

    @Override
    public boolean equals(Object other) {
        // Only an object of exactly this class can be equal, so null and every other class give
        // false; the identity check is just a shortcut.
        if (other != null && other.getClass() == AudioTrackChangedEvent.class) {
            if (this == other) {
                return true;
            }
            AudioTrackChangedEvent that = (AudioTrackChangedEvent) other;
            return PigeonUtils.instance.deepEquals(selectedTrackId, that.selectedTrackId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Seeding with the class hash makes the result depend on the event type as well as on the
        // id.
        return AudioTrackChangedEvent.class.hashCode() * 31 + PigeonUtils.instance.deepHash(selectedTrackId);
    }

    @Override
    public String toString() {
        return "AudioTrackChangedEvent(selectedTrackId=" + selectedTrackId + ")";
    }

    public static final class Companion {
        public final AudioTrackChangedEvent fromList(List<Object> pigeonVar_list) {
            // The cast throws ClassCastException if index 0 holds a non-String; a null entry gives
            // an event with a null id.
            String selectedTrackId = (String) pigeonVar_list.get(0);
            return new AudioTrackChangedEvent(selectedTrackId);
        }
    }
}
