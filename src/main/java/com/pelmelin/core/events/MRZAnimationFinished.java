/*
 * Event marking the end of the MRZ animation, carrying a result and an optional method.
 */
package com.pelmelin.core.events;

/**
 * Event class for the MRZ animation.
 */
public class MRZAnimationFinished extends ReadIDEvent
{
    public static final String NAME = "mrz_animation_finished";

    public MRZAnimationFinished(String result)
    {
        this(result, null);
    }

    public MRZAnimationFinished(String result, String method)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);

        // A null method is not stored, so the key is absent from getAttributes(); getMethod() then
        // returns null.
        if (method != null)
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
