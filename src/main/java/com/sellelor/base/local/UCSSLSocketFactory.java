/*
 * Wraps another SSLSocketFactory. Cipher suite queries are passed through unchanged, and each
 * created socket is adjusted before it is returned. Every createSocket overload routes its result
 * through enableProtocols, so a new overload must do the same to get the same protocol set.
 */
package com.sellelor.base.local;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that hands every socket to the given factory and enables all protocols the
 * socket supports on it, except the obsolete SSLv2 and SSLv3.
 */
public class UCSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public UCSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; autoClose decides whether closing the TLS socket
        // also closes s.
        return enableProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableProtocols(Socket socket) {
        // A delegate may return a plain Socket, which passes through unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            // Example: supported SSLv3, TLSv1, TLSv1.1 and TLSv1.2 give enabled TLSv1, TLSv1.1 and
            // TLSv1.2.
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (!"SSLv3".equals(protocol) && !"SSLv2".equals(protocol)) {
                    protocols.add(protocol);
                }
            }
            // Replaces the enabled list entirely, so protocols that are supported but off by
            // default become enabled too.
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
