/*
 * Receives notice that a session factory became ready, became unavailable, or failed with a cause.
 */
package nl.galtatia.iddoc.connector;

public interface SessionFactoryStatusListener
{
	void factoryReady();
	void factoryUnavailable();
	void factoryError(Throwable cause);
}
