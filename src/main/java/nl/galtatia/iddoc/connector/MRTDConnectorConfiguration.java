/*
 * Holds the settings a connector reads through ConnectorConfiguration: a base URL, an
 * authentication method with its credentials, and an HTTP retry count and wait period. Setters
 * return the same instance so calls can be chained. Each credential setter also switches
 * authMethod, so the last one called decides what getAuthMethod reports. The class is
 * Serializable, so every field, credentials included, goes into its serialized form.
 */
package nl.galtatia.iddoc.connector;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.OAuthTokenFactory;

public class MRTDConnectorConfiguration implements ConnectorConfiguration, Serializable
{
    private URL baseUrl;
    /**
     * Credentials stored by an earlier setter stay in these fields after a later setter changes
     * authMethod.
     */
    private String accessKey, readyToken, basicUsername, basicPassword;
    /**
     * Null until a credential setter such as setAccessKey or setReadyToken is called.
     */
    private AuthMethod authMethod;
    /**
     * These defaults apply when setHttpRetries or setHttpWaitPeriod is never called; both setters
     * store any value without a range check.
     */
    private int httpRetries = 5;
    private long httpWaitPeriod = 30000;
    private String oauthToken;
    @Deprecated
    private OAuthTokenFactory oauthTokenFactory;

    @Override
    public String getAccessKey()
    {
        return accessKey;
    }

    @Override
    public AuthMethod getAuthMethod()
    {
        return authMethod;
    }

    @Override
    public URL getBaseURL()
    {
        return baseUrl;
    }

    @Deprecated
    @Override
    public URL getBaseUrl()
    {
        return baseUrl;
    }

    @Override
    public String[] getBasicAuthCredentials()
    {
        // Builds a new array on each call, username first and password second; an entry is null if
        // setBasicAuthCredentials was never called.
        return new String[]{ basicUsername, basicPassword };
    }

    @Override
    public int getHttpRetries()
    {
        return httpRetries;
    }

    @Override
    public long getHttpWaitPeriod()
    {
        return httpWaitPeriod;
    }

    @Override
    public String getOAuthToken()
    {
        return oauthToken;
    }

    @Deprecated
    @Override
    public OAuthTokenFactory getOAuthTokenFactory()
    {
        return oauthTokenFactory;
    }

    @Override
    public String getReadyToken()
    {
        return readyToken;
    }

    public MRTDConnectorConfiguration setAccessKey(final String accessKey)
    {
        this.accessKey = accessKey;
        this.authMethod = AuthMethod.ACCESSKEY;
        return this;
    }

    public MRTDConnectorConfiguration setBaseURL(final URL baseURL)
    {
        // A null argument fails here with NullPointerException, and an http URL is rejected before
        // anything is stored.
        if (!baseURL.getProtocol().equals("https"))
            throw new IllegalArgumentException("Trying to send privacy sensitive data over an unencrypted HTTP connection: " + baseURL.toString() + ". Please use HTTPS");
        if (baseURL.getPath() != null && !baseURL.getPath().endsWith("/"))
        {
            try
            {
                this.baseUrl = new URL(baseURL, baseURL.getPath() + "/");
            }
            catch (MalformedURLException e)
            {
                // Rethrown so that both rejections in this method surface as
                // IllegalArgumentException.
                throw new IllegalArgumentException("Malformed URL: " + baseURL.toString());
            }
        }
        else
            this.baseUrl = baseURL;

        return this;
    }

    public MRTDConnectorConfiguration setBasicAuthCredentials(final String username, final String password)
    {
        this.basicUsername = username;
        this.basicPassword = password;
        this.authMethod = AuthMethod.BASIC;
        return this;
    }

    public MRTDConnectorConfiguration setHttpRetries(final int httpRetries)
    {
        this.httpRetries = httpRetries;
        return this;
    }

    public MRTDConnectorConfiguration setHttpWaitPeriod(final long httpWaitPeriod)
    {
        this.httpWaitPeriod = httpWaitPeriod;
        return this;
    }

    @Override
    public MRTDConnectorConfiguration setOAuthToken(final String oAuthToken)
    {
        this.oauthToken = oAuthToken;
        this.authMethod = AuthMethod.OAUTH;
        return this;
    }

    @Deprecated
    public MRTDConnectorConfiguration setOAuthTokenFactory(final OAuthTokenFactory oauthTokenFactory)
    {
        this.oauthTokenFactory = oauthTokenFactory;
        this.authMethod = AuthMethod.OAUTH;
        return this;
    }

    public MRTDConnectorConfiguration setReadyToken(final String readyToken)
    {
        this.readyToken = readyToken;
        this.authMethod = AuthMethod.READY_TOKEN;
        return this;
    }
}
