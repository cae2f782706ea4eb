/*
 * Event marking the end of the NFC data read, with a result and an optional reason.
 */
package com.pelmelin.core.events;

/**
 * Event class for the data reading step of the NFC process.
 */
public class NFCReadProcessFinished extends ReadIDEvent
{
    public static final String NAME = "nfc_read_process_finished";

    public NFCReadProcessFinished(String result)
    {
        this(result, null);
    }

    public NFCReadProcessFinished(String result, String reason)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);

        // A null reason is left out of the attributes, so getReason() returns null and
        // getAttributes() has no reason key.
        if (reason != null)
            addAttribute(KEY_REASON, reason);
    }

    public String getReason()
    {
        return getAttribute(KEY_REASON);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
