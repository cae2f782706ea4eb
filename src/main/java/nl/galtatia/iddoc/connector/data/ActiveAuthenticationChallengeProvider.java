/*
 * Supplies the challenge bytes for active authentication.
 */
package nl.galtatia.iddoc.connector.data;

public interface ActiveAuthenticationChallengeProvider
{
    public byte[] getAAChallenge();
}
