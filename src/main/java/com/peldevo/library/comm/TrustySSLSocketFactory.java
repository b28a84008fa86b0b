/*
 * Provides an SSL socket factory for the Apache HTTP client that builds sockets from its own TLS
 * SSLContext instead of the parent's store, and checks the hostname on each layered socket before
 * returning it.
 */
package com.peldevo.library.comm;

import com.peldevo.library.utils.YWLog;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustySSLSocketFactory extends SSLSocketFactory {
	public static final String LOG_TAG = "library.comm.TrustySSLSocketFactory";
	
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustySSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
        try {
            // If hostname verification fails, the socket is closed and the exception rethrown, so
            // no unverified socket is handed back.
            getHostnameVerifier().verify(host, sslSocket);
        } catch (IOException e) {
            try { sslSocket.close(); } catch (Exception ignored) { }
            throw e;
        }
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    public static TrustySSLSocketFactory getSocketFactory() {
        try {
            // The empty keystore of the default type only satisfies the parent constructor. Any
            // failure is logged and null is returned, so callers receive null.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            TrustySSLSocketFactory factory = new TrustySSLSocketFactory(trustStore);

            return factory;
        } catch (Exception e) {
        	YWLog.log(LOG_TAG, e);
        }

        return null;
    }
}
