/*
 * Delegates each call, unchanged, to one MRTDSessionFactory supplied at construction. This gives
 * callers start and shutdown, status-listener registration, an availability check, and creation of
 * ClientServerReadIDSession objects from an Android Context.
 */
package com.pelmelin.core.connection;

import android.content.Context;

import nl.galtatia.iddoc.connector.SessionFactoryStatusListener;
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession;
import nl.galtatia.iddoc.connector.model.MRTDSessionFactory;

/**
 * Thin wrapper around an {@link MRTDSessionFactory}.
 */
public class SessionFactoryController
{
    private final MRTDSessionFactory factory;

    /**
     * The factory is stored as given with no null check; every method dereferences it, so it must
     * be non-null.
     */
    public SessionFactoryController(final MRTDSessionFactory factory)
    {
        this.factory = factory;
    }

    public void addStatusListener(SessionFactoryStatusListener listener)
    {
        this.factory.addListener(listener);
    }

    public void shutdown()
    {
        this.factory.shutdown();
    }

    public void start()
    {
        this.factory.start();
    }

    public boolean isSessionAvailable()
    {
        return this.factory.isSessionAvailable();
    }

    public void removeStatusListener(SessionFactoryStatusListener listener)
    {
        this.factory.removeListener(listener);
    }

    public ClientServerReadIDSession newSession(final Context context)
    {
        return this.factory.newSession(context);
    }
}
