/*
 * An immutable outcome passed to FacialCallback.onVerifyTokenValidationResult, holding the token,
 * the attempts left, whether a frame was available, whether the check passed, and a reason text.
 * Unlike VerifyToken, it is not Parcelable.
 */
package nl.galtatia.iddoc.connector.data;

public class VerifyTokenValidation
{
	private final String verifyToken;
	private final int attemptsLeft;
	private final boolean frameAvailable;
	private final boolean passed;
	private final String reason;

	public VerifyTokenValidation(final String verifyToken, final int attemptsLeft, final boolean frameAvailable, final boolean passed, final String reason)
	{
		this.verifyToken = verifyToken;
		this.attemptsLeft = attemptsLeft;
		this.frameAvailable = frameAvailable;
		this.passed = passed;
		this.reason = reason;
	}

	public String getVerifyToken()
	{
		return verifyToken;
	}

	public int getAttemptsLeft()
	{
		return attemptsLeft;
	}

	public boolean isFrameAvailable()
	{
		return frameAvailable;
	}

	public boolean isPassed()
	{
		return passed;
	}

	public String getReason()
	{
		return reason;
	}
}
