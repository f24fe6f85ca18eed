/*
 * Empty common supertype for the events that EventBuffer.send accepts and flush casts to.
 */
package app.events;

public abstract class BaseEvent {
}
