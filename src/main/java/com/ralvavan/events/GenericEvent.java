package com.ralvavan.events;

/**
 * Listener of an event that carries a value.
 * 
 * @param <T>
 *            type of the value
 */
public interface GenericEvent<T>
{
    /**
     * Called when the event happens.
     * 
     * @param sender
     *            , the object that sends the event.
     * @param args
     *            , the value of the event.
     */
    public void performed(Object sender, EventArgs<T> args);
}
