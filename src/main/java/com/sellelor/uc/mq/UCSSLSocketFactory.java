/*
 * Wraps another SSLSocketFactory so that every socket made by any of the five createSocket
 * overloads passes through enableProtocols before it is returned. Cipher-suite queries go straight
 * to the delegate, so only the enabled protocol list differs from the wrapped factory.
 */
package com.sellelor.uc.mq;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * UC的HTTPS连接使用的SSLSocketFactory: 委托给传入的factory创建socket,
 * 并打开socket支持的全部协议版本(低版本系统默认只启用TLSv1), 过时的SSLv2、SSLv3除外
 */
public class UCSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public UCSSLSocketFactory(SSLSocketFactory delegate) {
        // A null delegate falls back to the platform default factory, so the overrides below never
        // dereference null.
        this.delegate = delegate != null ? delegate : (SSLSocketFactory) SSLSocketFactory.getDefault();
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

    /**
     * Enables every protocol the socket reports as supported except those named exactly SSLv2 or
     * SSLv3. For example, supported {SSLv3, TLSv1, TLSv1.2} becomes enabled {TLSv1, TLSv1.2}.
     * Matching is by exact name only.
     */
    private Socket enableProtocols(Socket socket) {
        // A socket that is not an SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (!"SSLv3".equals(protocol) && !"SSLv2".equals(protocol)) {
                    protocols.add(protocol);
                }
            }
            // Replaces the enabled list wholesale, so a protocol that was enabled by default but
            // filtered out above ends up disabled.
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
