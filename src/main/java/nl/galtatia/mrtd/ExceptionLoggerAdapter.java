/*
 * No-op ExceptionLogger that discards every level and throwable it receives.
 */
package nl.galtatia.mrtd;

import java.util.logging.Level;

public class ExceptionLoggerAdapter implements ExceptionLogger {
	@Override
	public void log(Level level, Throwable t) {
	}
}
