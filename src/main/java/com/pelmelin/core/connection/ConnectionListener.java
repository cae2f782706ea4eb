/*
 * Combines factory status, error and successful-request callbacks in one interface that
 * ConnectionListenerWrapper forwards to.
 */
package com.pelmelin.core.connection;

import nl.galtatia.mrtd.model.ReadIDSession;

public interface ConnectionListener
{
    void factoryError(Throwable t);

    void factoryReady();

    void factoryUnavailable();

    void onError(Throwable t);

    void requestSucceeded(ReadIDSession session);
}
