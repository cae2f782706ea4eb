/*
 * Pairs a result callback and an error callback for each of two steps: getting a VerifyToken and
 * validating it.
 */
package nl.galtatia.iddoc.connector.api;

import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation;

public interface FacialCallback
{
	void onVerifyTokenResult(final VerifyToken verifyToken);
	void onVerifyTokenError(final Throwable error);

	void onVerifyTokenValidationResult(final VerifyTokenValidation validation);
	void onVerifyTokenValidationError(final Throwable error);
}
