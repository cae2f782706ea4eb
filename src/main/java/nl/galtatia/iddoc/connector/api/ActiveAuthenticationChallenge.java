/*
 * A Serializable pairing of active authentication challenge bytes with their session id.
 */
package nl.galtatia.iddoc.connector.api;

import java.io.Serializable;

public interface ActiveAuthenticationChallenge extends Serializable
{
    byte[] getChallenge();
    String getSessionId();
}
