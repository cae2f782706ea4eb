package nl.galtatia.iddoc.connector.api;

import java.io.Serializable;

/**
 * Implementations of this interface should return a valid OAuth token upon
 * request of this token.
 */
@Deprecated
public interface OAuthTokenFactory extends Serializable
{
    /**
     * Get a valid OAuth token.
     *
     * @return the OAuth token
     */
    public String getOAuthToken();
}
