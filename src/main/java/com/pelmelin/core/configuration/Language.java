/*
 * Maps each supported language to a java.util.Locale built from its lowercase language code.
 */
package com.pelmelin.core.configuration;

import java.util.Locale;

public enum Language {
    /** English (default) */
    EN,
    /** Dutch */
    NL,
    /** Spanish */
    ES,
    /** French */
    FR;

    public Locale getLocale() {
        switch (this) {
            case NL:
                return new Locale("nl");
            case FR:
                return new Locale("fr");
            case ES:
                return new Locale("es");
            // Only EN reaches this default branch, which gives the English locale.
            default:
                return new Locale("en");
        }
    }
}
