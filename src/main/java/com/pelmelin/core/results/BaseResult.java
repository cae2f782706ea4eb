package com.pelmelin.core.results;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Base for result types; holds the session passed in at construction and exposes it unchanged.
 */
public abstract class BaseResult {

    private final ReadIDSession readIDSession;

    /**
     * Constructor that sets {@link ReadIDSession} object.
     *
     * @param readIDSession ReadIDSession object with passed ReadID process result.
     */
    protected BaseResult(ReadIDSession readIDSession){
        // Stored as given; no null check is made here.
        this.readIDSession = readIDSession;
    }

    /**
     * Getter for {@link ReadIDSession} object.
     *
     * @return ReadIDSession object with passed ReadID process result.
     */
    public ReadIDSession getReadIDSession() {
        return readIDSession;
    }
}
