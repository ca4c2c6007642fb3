package com.ralvavan.events;

/**
 * Listener of an event that carries no value.
 */
public interface SimpleEvent
{
    /**
     * Called when the event happens.
     * 
     * @param sender
     *            , the object that sends the event.
     */
    public void performed(Object sender);
}
