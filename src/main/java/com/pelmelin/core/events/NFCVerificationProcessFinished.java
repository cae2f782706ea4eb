/*
 * Event marking the end of NFC verification, with a result and a verification method.
 */
package com.pelmelin.core.events;

/**
 * Event class matching the NFC verification process.
 */
public class NFCVerificationProcessFinished extends ReadIDEvent
{
    public static final String NAME = "nfc_verification_process_finished";

    public NFCVerificationProcessFinished(String result, String method)
    {
        super(NAME);

        // Both values are stored even when null, so both keys always appear in getAttributes().
        addAttribute(KEY_RESULT, result);
        addAttribute(KEY_METHOD, method);
    }

    public String getMethod()
    {
        return getAttribute(KEY_METHOD);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
