/*
 * Carries one value, fixed at construction, from an event to its listeners; the field is final, so
 * the reference never changes, though the value's own state may.
 */
package com.ralvavan.events;

/**
 * The value carried by a {@link GenericEvent}.
 * 
 * @param <T>
 *            type of the value
 */
public class EventArgs<T>
{
    private final T _value1;

    /**
     * @param value1
     *            , the value handed to the listeners.
     */
    public EventArgs(T value1)
    {
        _value1 = value1;
    }

    /**
     * @return the value handed to the listeners.
     */
    public T getValue1()
    {
        return _value1;
    }
}
