package com.pelmelin.core.events;

/**
 * Interface for tracking ReadID events.
 */
public interface ReadIDTracker
{
    /**
     * Receives every SDK event; the event name, available from getName, identifies the event type.
     */
    public void trackEvent(final ReadIDEvent event);
}
