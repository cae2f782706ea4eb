package com.pelmelin.core.events;

import android.os.Bundle;

/**
 * Generic SDK event.
 */
public abstract class ReadIDEvent
{
    /**
     * These keys are package-private so that subclasses can use them; the name and timestamp keys
     * stay private so that only this class writes them.
     */
    static final String KEY_DOCUMENT_TYPE = "document_type";
    static final String KEY_METHOD = "method";
    private static final String KEY_NAME = "name";
    static final String KEY_REASON = "reason";
    static final String KEY_RESULT = "result";
    static final String KEY_SCREEN = "screen";
    private static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Public attribute values let trackers compare against the constants instead of repeating raw
     * strings.
     */
    public static final String VALUE_ANIMATION_METHOD_AUTO = "auto";
    public static final String VALUE_ANIMATION_METHOD_BUTTON = "button";
    public static final String VALUE_DOCUMENT_TYPE_CNIS = "cnis";
    public static final String VALUE_DOCUMENT_TYPE_DRIVERS_LICENSE = "drivers_license";
    public static final String VALUE_DOCUMENT_TYPE_FRENCH_DRIVERS_LICENSE = "french_drivers_license";
    public static final String VALUE_DOCUMENT_TYPE_ID_CARD = "id_card";
    public static final String VALUE_DOCUMENT_TYPE_PASSPORT = "passport";
    public static final String VALUE_DOCUMENT_TYPE_VEHICLE_REGISTRATION = "vehicle_registration";
    public static final String VALUE_DOCUMENT_TYPE_VISA = "visa";
    public static final String VALUE_NFC_REASON_ACCESS_CONTROL_ERROR = "access_control_error";
    public static final String VALUE_NFC_REASON_AID_SELECTION_ERROR = "aid_selection_error";
    public static final String VALUE_NFC_REASON_TAG_LOST = "tag_lost";
    public static final String VALUE_RESULT_CANCELED = "canceled";
    public static final String VALUE_RESULT_FAILED = "failed";
    public static final String VALUE_RESULT_PAUSED = "paused";
    public static final String VALUE_RESULT_SUCCEEDED = "succeeded";
    public static final String VALUE_SCREEN_DOCUMENT_SELECTION = "document_selection";
    public static final String VALUE_SCREEN_MRZ_ANIMATION = "mrz_animation";
    public static final String VALUE_SCREEN_MRZ_HELP = "mrz_help";
    public static final String VALUE_SCREEN_MRZ_IMAGE = "mrz_image";
    public static final String VALUE_SCREEN_MRZ_MANUAL_INPUT = "mrz_manual_input";
    public static final String VALUE_SCREEN_MRZ_RESULT = "mrz_result";
    public static final String VALUE_SCREEN_MRZ_SCAN = "mrz_scan";
    public static final String VALUE_SCREEN_MRZ_VIZ_IMAGE = "mrz_viz_image";
    public static final String VALUE_SCREEN_NFC_ANIMATION = "nfc_animation";
    public static final String VALUE_SCREEN_NFC_DATA_RESULT = "nfc_data_result";
    public static final String VALUE_SCREEN_NFC_FACE_IMAGE = "nfc_face_image";
    public static final String VALUE_SCREEN_NFC_HELP = "nfc_help";
    public static final String VALUE_SCREEN_NFC_MANUAL_INPUT = "nfc_manual_input";
    public static final String VALUE_SCREEN_NFC_READ = "nfc_read";
    public static final String VALUE_SCREEN_NFC_SECURITY_RESULT = "nfc_security_result";
    public static final String VALUE_SCREEN_NFC_SIGNATURE_IMAGE = "nfc_signature_image";
    public static final String VALUE_SCREEN_NFC_START = "nfc_start";
    public static final String VALUE_VERIFICATION_METHOD_LOCAL = "local";
    public static final String VALUE_VERIFICATION_METHOD_REMOTE = "remote";

    /**
     * Every attribute lives in this one Bundle, so a subclass that reuses a key overwrites the
     * earlier value.
     */
    private final Bundle attributes = new Bundle();

    /**
     * Default constructor which will automatically set the attribute(s).
     *
     * @param name Name of the event.
     */
    protected ReadIDEvent(String name)
    {
        // The name and timestamp are set first, so every event has them even if a subclass adds
        // nothing else.
        attributes.putString(KEY_NAME, name);
        // The timestamp is wall-clock milliseconds taken when the event is constructed, not when
        // it is tracked.
        attributes.putLong(KEY_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Function to add the given key and value to the event.
     *
     * @param key Key to add.
     * @param value Value that belongs to the key.
     */
    protected void addAttribute(final String key,
                                final String value)
    {
        // A null value is still stored under the key; subclasses check for null themselves when an
        // attribute is meant to be optional.
        this.attributes.putString(key, value);
    }

    /**
     * Function to retrieve the actual value of the given key.
     *
     * @param key Key that has to be retrieved.
     * @return The actual value of the given key. This can be null if no value
     *         for the given key exists.
     */
    protected String getAttribute(final String key)
    {
        return this.attributes.getString(key);
    }

    /**
     * Function to retrieve all event attributes which are combined as a Bundle.
     *
     * @return Bundle with all the event attributes.
     */
    public Bundle getAttributes()
    {
        // Returns a new Bundle each time, so callers that add or remove keys do not change this
        // event's attributes.
        return new Bundle(this.attributes);
    }

    /**
     * Function to retrieve the name of the event.
     *
     * @return Name of the event.
     */
    public String getName()
    {
        return getAttribute(KEY_NAME);
    }

    /**
     * Function to retrieve the timestamp in which the event occurred.
     *
     * @return Timestamp of the event.
     */
    public long getTimestamp()
    {
        // Always present, because the constructor sets it.
        return this.attributes.getLong(KEY_TIMESTAMP);
    }
}
