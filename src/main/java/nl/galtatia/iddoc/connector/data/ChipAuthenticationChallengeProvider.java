/*
 * Two calls keyed by the same public key reference: one requests a chip authentication challenge,
 * and the other returns it.
 */
package nl.galtatia.iddoc.connector.data;

import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge;

public interface ChipAuthenticationChallengeProvider
{
    public void requestCAChallenge(byte[] publicKeyRef);
    public ChipAuthenticationChallenge getCAChallenge(byte[] publicKeyRef);
}
