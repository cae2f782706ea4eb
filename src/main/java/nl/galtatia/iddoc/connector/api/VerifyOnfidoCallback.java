/*
 * Delivers an OnfidoCheck together with its OnfidoReport on success, or a Throwable on failure.
 */
package nl.galtatia.iddoc.connector.api;

import nl.galtatia.iddoc.connector.data.OnfidoCheck;
import nl.galtatia.iddoc.connector.data.OnfidoReport;

public interface VerifyOnfidoCallback
{
	void onVerifyOnfidoResult(final OnfidoCheck check, final OnfidoReport report);
	void onVerifyOnfidoError(final Throwable error);
}
