/*
 * Adapts one ConnectionListener to the three callback types the connector library takes: a
 * SessionFactoryStatusListener, a CompletionHandler and an ErrorHandler. The constructor builds
 * all three once. Each adapter method passes its argument unchanged to the listener method of the
 * same name. The getters return those same instances on every call, so a status listener handed to
 * addStatusListener can later be given to removeStatusListener as the same object.
 */
package com.pelmelin.core.connection;

import nl.galtatia.iddoc.connector.SessionFactoryStatusListener;
import nl.galtatia.iddoc.connector.api.CompletionHandler;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;

/**
 * Forwards the connector's status, completion and error callbacks to a single listener.
 */
public class ConnectionListenerWrapper
{
    private final CompletionHandler completionHandler;
    private final ErrorHandler errorHandler;
    private final SessionFactoryStatusListener sessionFactoryStatusListener;

    /**
     * The listener is not null-checked here; a null listener would only fail with a
     * NullPointerException when a callback fires.
     */
    public ConnectionListenerWrapper(final ConnectionListener listener)
    {
        sessionFactoryStatusListener = new SessionFactoryStatusListener()
        {
            @Override
            public void factoryError(Throwable t)
            {
                listener.factoryError(t);
            }

            @Override
            public void factoryReady()
            {
                listener.factoryReady();
            }

            @Override
            public void factoryUnavailable()
            {
                listener.factoryUnavailable();
            }
        };

        completionHandler = new CompletionHandler()
        {
            @Override
            public void requestSucceeded(ReadIDSession session)
            {
                listener.requestSucceeded(session);
            }
        };

        errorHandler = new ErrorHandler()
        {
            @Override
            public void onError(Throwable t)
            {
                listener.onError(t);
            }
        };
    }

    public CompletionHandler getCompletionHandler()
    {
        return completionHandler;
    }

    public ErrorHandler getErrorHandler()
    {
        return errorHandler;
    }

    public SessionFactoryStatusListener getSessionFactoryStatusListener()
    {
        return sessionFactoryStatusListener;
    }
}
