/*
 * Holds the session-wide settings for the SDK as one serializable object: the constructor fills in
 * defaults, each setter returns the same instance so calls can be chained, and getters hand the
 * values back to the rest of the SDK. Only the base URL and the opaque ID are validated; every
 * other setter stores its argument as given. The tracker field is transient, so it is lost when
 * the object is serialized and must be set again on the copy.
 */
package com.pelmelin.core.configuration;

import android.text.TextUtils;

import com.pelmelin.core.events.ReadIDTracker;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class Configuration implements Serializable {

    // Logger tag
    private static final String TAG = "Configuration";

    /**
     * The access key and OAuth token stay null until their setters are called, and neither setter
     * checks its value.
     */
    private String accessKey;
    private String oAuthToken;
    private String baseUrl;
    /**
     * The opaque ID is null by default and at most 255 characters once set through setOpaqueId.
     */
    private String opaqueId;
    private boolean pinningEnabled;
    private boolean showInstructionsEnabled;
    private int instructionsReplays;
    private boolean showInstructionsAlwaysEnabled;
    private boolean showInstructionButtonEnabled;
    private boolean maskPersonalDataEnabled;
    private boolean allowScreenShotsEnabled;
    private DateFormat dateFormat;
    private DateSeparator dateSeparator;
    /**
     * Background timeout in milliseconds, going by the default of 15 minutes written as 15 * 60 *
     * 1000.
     */
    private long backgroundTimeout;
    private boolean debugEnabled;
    private String debugEmailAddress;
    /**
     * Transient, so Java serialization skips it: a deserialized Configuration returns null from
     * getReadIDTracker until a tracker is set again.
     */
    private transient ReadIDTracker readIDTracker;
    private Language language;

    /**
     * Constructor of session configuration.
     */
    public Configuration() {
        // The default base URL already uses HTTPS and ends with a slash, which is the same form
        // setBaseUrl enforces on custom URLs.
        baseUrl = "https://saas.pelmelin.com:443/odata/v1/ODataServlet/";
        pinningEnabled = true;
        showInstructionsEnabled = true;
        instructionsReplays = 2;
        showInstructionsAlwaysEnabled = false;
        showInstructionButtonEnabled = true;
        maskPersonalDataEnabled = false;
        allowScreenShotsEnabled = false;
        dateFormat = DateFormat.YYMMDD;
        dateSeparator = DateSeparator.HYPHENS;
        // 15 * 60 * 1000 = 900000 milliseconds, and this int product fits easily before it widens
        // to long.
        backgroundTimeout = 15 * 60 * 1000; // 15 minutes
        debugEnabled = false;
        debugEmailAddress = null;
        readIDTracker = null;
        // The language stays null until setLanguage is called, so getLanguage can return null.
        language = null;
    }

    /**
     * Check if provided URL is valid, and throw when not.
     * @param url Validate
     */
    private void urlSanityCheck(String url) {
        // TextUtils.isEmpty covers both null and the empty string, so neither reaches the URL
        // parser.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Url should not be null or empty!");
        }
        try {
            // new URL throws MalformedURLException for a string with no scheme or an unknown one,
            // which lands in the catch below.
            URL tmpBaseUrl = new URL(url);
            // A well-formed URL with another scheme, such as http or ftp, is rejected here.
            if (!tmpBaseUrl.getProtocol().equals("https")) {
                throw new IllegalArgumentException("Only HTTPS is allowed!");
            }
        } catch (MalformedURLException e) {
            // The checked parse failure is rethrown as IllegalArgumentException, so every bad URL
            // reaches the caller as the same unchecked exception type.
            throw new IllegalArgumentException("The given URL is malformed!");
        }
    }

    /**
     * Set the background timeout.
     */
    public Configuration setBackgroundTimeout(long backgroundTimeout) {
        // There is no range check, and the value is taken in milliseconds like the default.
        this.backgroundTimeout = backgroundTimeout;
        return this;
    }

    /**
     * Enable or disable screenshots.
     */
    public Configuration setAllowScreenshotsEnabled(boolean isEnabled) {
        this.allowScreenShotsEnabled = isEnabled;
        return this;
    }

    /**
     * Set the access key.
     */
    public Configuration setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    /**
     * Validate and set the base URL.
     */
    public Configuration setBaseUrl(String baseUrl) {
        // Validation runs before assignment, so a rejected URL throws and leaves the previous base
        // URL in place.
        urlSanityCheck(baseUrl);
        this.baseUrl = baseUrl;
        // Ensure trailing slash.
        if (!baseUrl.endsWith("/")) {
            this.baseUrl += "/";
        }
        return this;
    }

    /**
     * Set the optional debug mail address.
     */
    public Configuration setDebugEmailAddress(String emailAddress) {
        this.debugEmailAddress = emailAddress;
        return this;
    }

    /**
     * Enable or disable debug mode.
     */
    public Configuration setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return this;
    }

    /**
     * Set the amount of instructions replays.
     */
    public Configuration setInstructionsReplays(int instructionsReplays) {
        // There is no range check, so zero or negative counts are stored as given.
        this.instructionsReplays = instructionsReplays;
        return this;
    }

    /**
     * Set the opaque ID.
     * @param opaqueId Opaque ID limited to 255 characters.
     */
    public Configuration setOpaqueId(String opaqueId) {
        // Null passes the check and clears the ID. A 255-character ID is accepted and a
        // 256-character one throws, with length counted in UTF-16 chars as String.length reports.
        if (opaqueId != null && opaqueId.length() > 255) {
            throw new IllegalArgumentException("Opaque ID cannot be longer than 255 characters!");
        }
        this.opaqueId = opaqueId;
        return this;
    }

    /**
     * Set the OAuth token.
     */
    public Configuration setOAuthToken(String oAuthToken) {
        this.oAuthToken = oAuthToken;
        return this;
    }

    /**
     * Enable or disable SSL certificate pinning.
     */
    public Configuration setPinningEnabled(boolean pinningEnabled) {
        this.pinningEnabled = pinningEnabled;
        return this;
    }

    /**
     * Set the tracker that receives tracking events. A {@code null} tracker is ignored.
     */
    public Configuration setReadIDTracker(ReadIDTracker readIdTracker) {
        // Because null is skipped, this setter cannot clear a tracker once one is set, though a
        // later non-null tracker replaces it.
        if (readIdTracker != null) {
            this.readIDTracker = readIdTracker;
        }
        return this;
    }

    /**
     * Set the language to use.
     * @param language Language to use.
     */
    public Configuration setLanguage(Language language) {
        this.language = language;
        return this;
    }

    /**
     * Mask personal data, if enabled.
     */
    public Configuration setMaskPersonalDataEnabled(boolean maskPersonalDataEnabled) {
        this.maskPersonalDataEnabled = maskPersonalDataEnabled;
        return this;
    }

    /**
     * Use the correct(ed) format of the MRZ dates.
     * @param dateFormat Format of the MRZ dates.
     */
    public Configuration setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    /**
     * Use the correct(ed) separator of the MRZ dates.
     * @param dateSeparator Separator character of the MRZ dates.
     */
    public Configuration setDateSeparator(DateSeparator dateSeparator) {
        this.dateSeparator = dateSeparator;
        return this;
    }

    public Configuration setShowInstructionButtonEnabled(boolean enabled) {
        this.showInstructionButtonEnabled = enabled;
        return this;
    }

    public Configuration setShowInstructionsAlwaysEnabled(boolean enabled) {
        this.showInstructionsAlwaysEnabled = enabled;
        return this;
    }

    public Configuration setShowInstructionsEnabled(boolean enabled) {
        this.showInstructionsEnabled = enabled;
        return this;
    }

    public String getAccessKey() {
        return this.accessKey;
    }

    public long getBackgroundTimeout() {
        return this.backgroundTimeout;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public DateFormat getDateFormat() {
        return this.dateFormat;
    }

    public DateSeparator getDateSeparator() {
        return this.dateSeparator;
    }

    public String getDebugEmailAddress() {
        return this.debugEmailAddress;
    }

    public ReadIDTracker getReadIDTracker() {
        return this.readIDTracker;
    }

    public int getInstructionsReplays() {
        return this.instructionsReplays;
    }

    public String getOpaqueId() {
        return this.opaqueId;
    }

    public String getOAuthToken() {
        return this.oAuthToken;
    }

    public boolean isAllowScreenShotsEnabled() {
        return this.allowScreenShotsEnabled;
    }

    public boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    public boolean isPinningEnabled() {
        return this.pinningEnabled;
    }

    public boolean isMaskPersonalDataEnabled() {
        return this.maskPersonalDataEnabled;
    }

    public Language getLanguage() {
        return this.language;
    }

    public boolean isShowInstructionButtonEnabled() {
        return this.showInstructionButtonEnabled;
    }

    public boolean isShowInstructionsAlwaysEnabled() {
        return this.showInstructionsAlwaysEnabled;
    }

    public boolean isShowInstructionsEnabled() {
        return this.showInstructionsEnabled;
    }
}
