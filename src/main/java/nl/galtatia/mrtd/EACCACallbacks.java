/*
 * Callbacks taking encoded DG14 bytes: one consumes them, one returns BlindedCAParameters.
 */
package nl.galtatia.mrtd;

public interface EACCACallbacks {
	void handleDG14(byte[] dg14Encoded);
	BlindedCAParameters getCAChallenge(byte[] dg14Encoded);
}
