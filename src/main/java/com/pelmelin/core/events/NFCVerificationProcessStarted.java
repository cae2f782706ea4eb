/*
 * Event marking the start of NFC verification; the method is stored unconditionally and read back
 * through getMethod().
 */
package com.pelmelin.core.events;

/**
 * Event class for the NFC verification process.
 */
public class NFCVerificationProcessStarted extends ReadIDEvent
{
    public static final String NAME = "nfc_verification_process_started";

    public NFCVerificationProcessStarted(String method)
    {
        super(NAME);

        addAttribute(KEY_METHOD, method);
    }

    public String getMethod()
    {
        return getAttribute(KEY_METHOD);
    }
}
