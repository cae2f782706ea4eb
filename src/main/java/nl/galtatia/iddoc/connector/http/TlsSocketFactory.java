/*
 * Wraps another SSLSocketFactory and hands out its sockets with the enabled protocols narrowed to
 * TLSv1.1 and TLSv1.2. The delegate comes either from a fresh TLS context that uses the platform's
 * default key and trust managers, or from a context the caller supplies, such as one whose trust
 * managers hold pinned certificates. Each createSocket overload passes its arguments unchanged to
 * the delegate and then sends the result through withTlsProtocols. The cipher-suite queries go
 * straight to the delegate.
 */
package nl.galtatia.iddoc.connector.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TlsSocketFactory
        extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    TlsSocketFactory()
            throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make init use the installed
        // defaults, so this context trusts the system's certificate authorities.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    TlsSocketFactory(SSLContext context)
            throws KeyManagementException, NoSuchAlgorithmException {
        // The context must already be initialised, because getSocketFactory throws
        // IllegalStateException otherwise.
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * This variant layers TLS over an existing socket, and autoClose decides whether closing the
     * TLS socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket,
                               String host, int port, boolean autoClose)
            throws IOException {
        return withTlsProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException {
        return withTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port,
                               InetAddress localAddress, int localPort)
            throws IOException {
        return withTlsProtocols(delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port)
            throws IOException {
        return withTlsProtocols(delegate.createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort)
            throws IOException {
        return withTlsProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * setEnabledProtocols replaces the whole list, so any protocol outside these two is turned off
     * for the socket. It throws IllegalArgumentException if the provider supports neither name.
     * Sockets that are not SSLSockets are returned unchanged.
     */
    private Socket withTlsProtocols(Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).
                    setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
