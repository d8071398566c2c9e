/*
 * Builds a TLS socket factory whose certificate checks use the platform's default trust store,
 * with no client certificate.
 */
package io.mpos.text;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS socket factory for the backend connections, trusting the platform's certificate
 * authorities.
 */
public class TrustSocketFactory {

    public SSLSocketFactory createSslSocketFactory() throws KeyStoreException, CertificateException, IOException, KeyManagementException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers send no client certificate; a null SecureRandom lets the context use
        // its default source.
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
