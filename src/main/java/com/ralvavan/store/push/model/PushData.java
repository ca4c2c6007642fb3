/*
 * Plain holder for the parts of a received push message.
 */
package com.ralvavan.store.push.model;

import java.util.HashMap;

/**
 * A received push: its alert message, its content-available flag and the message's other fields.
 */
public class PushData
{
    private String _message;
    /**
     * Boxed, so null (never set) stays distinct from false.
     */
    private Boolean _contentAvailable;
    private HashMap<String, String> _additionalFields;

    public String getMessage()
    {
        return _message;
    }

    public void setMessage(String message)
    {
        this._message = message;
    }

    public void setContentAvailable(Boolean contentAvailable)
    {
        this._contentAvailable = contentAvailable;
    }

    public void setAdditionalFields(HashMap<String, String> additionalFields)
    {
        // Keeps the given map itself, so later changes the caller makes to it show here.
        this._additionalFields = additionalFields;
    }
}
