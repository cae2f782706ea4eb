/*
 * A view of connector settings: the base URL, the HTTP retry count and wait period, and the
 * authentication method with its credentials. setOAuthToken is the only setter declared here, and
 * it returns the configuration.
 */
package nl.galtatia.iddoc.connector.api;

import java.io.Serializable;
import java.net.URL;

public interface ConnectorConfiguration extends Serializable
{
    public enum AuthMethod { ACCESSKEY, READY_TOKEN, BASIC, OAUTH };
    AuthMethod getAuthMethod();
    String getReadyToken();
    String getAccessKey();
    String[] getBasicAuthCredentials();
    @Deprecated
    OAuthTokenFactory getOAuthTokenFactory();
    String getOAuthToken();
    URL getBaseURL();
    @Deprecated
    URL getBaseUrl();
    int getHttpRetries();
    long getHttpWaitPeriod();
    ConnectorConfiguration setOAuthToken(String oAuthToken);
}
