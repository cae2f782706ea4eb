/*
 * Lists the separators allowed between MRZ date parts. toString yields the character itself, and
 * HYPHENS takes the default branch to give "-".
 */
package com.pelmelin.core.configuration;

public enum DateSeparator {
    HYPHENS, // "-"
    STROKES, // "/"
    DOTS, // "."
    SPACES; // " "

    @Override
    public String toString() {
        switch (this) {
            case STROKES:
                return "/";
            case DOTS:
                return ".";
            case SPACES:
                return " ";
            default:
                return "-";
        }
    }
}
