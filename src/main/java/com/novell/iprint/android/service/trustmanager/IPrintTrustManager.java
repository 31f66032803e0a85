package com.novell.iprint.android.service.trustmanager;

import com.novell.iprint.android.application.IPrintContext;
import com.novell.iprint.android.service.trustmanager.exception.IPrintCertificateException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * iPrint Android Trust Manager, will use Android default trust manager to validate server
 * certificate and for invalid certificates, internally will check if its already been trusted or
 * not.
 *
 */
public class IPrintTrustManager
        implements X509TrustManager {

    /**
     * Shared by every instance and filled lazily on first use; a null result is never stored, so a
     * failed lookup is retried on the next call.
     */
    private static X509TrustManager defaultTrustManager;

    /**
     * Client chains go straight to the platform manager, with no fallback to certificates the user
     * has accepted.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        getDefaultTrustManager().checkClientTrusted(chain, authType);
    }

    /**
     * Trusts a server chain if the platform accepts it, or if the user has already accepted its
     * leaf certificate; otherwise rethrows with the chain attached.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            getDefaultTrustManager().checkServerTrusted(chain, authType);
        } catch (CertificateException e) {

            boolean trusted = false;

            // A null or empty chain always fails here, because there is no leaf certificate to
            // look up.
            if (chain != null && chain.length > 0) {

                // Only the leaf certificate, chain[0], is compared; the intermediates and the root
                // are not consulted.
                IPrintContext iPrintContext = IPrintContext.getInstance();

                //Check for already accepted untrusted certificate
                if (iPrintContext.containsTrustedCertificate(chain[0])) {
                    trusted = true;
                }
            }

            if (!trusted) {
                // The original failure is kept as the cause, and the chain travels with it so the
                // UI can show the certificate and let the user accept it.
                throw new IPrintCertificateException(e, chain);
            }
        }
    }

    /**
     * Returns null when no default trust manager can be created, instead of throwing.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] issuerList = null;
        try {
            if (getDefaultTrustManager() != null) {
                issuerList = getDefaultTrustManager().getAcceptedIssuers();
            }
        } catch (CertificateException ce) {
            issuerList = null;
        }
        return issuerList;
    }

    /**
     * Returns Android Default Trust Manager.
     *
     * @throws CertificateException if no default trust manager is available
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {

        // The field is read once into a local, so the null check and the return both use the same
        // reference.
        X509TrustManager defaultTrustMgr = defaultTrustManager;
        if (defaultTrustMgr == null) {
            defaultTrustMgr = createDefaultTrustManager();
            defaultTrustManager = defaultTrustMgr;
        }

        // Turns a failed factory lookup into a CertificateException, so callers only handle one
        // kind of error.
        if (defaultTrustMgr == null) {
            throw new CertificateException("Unable to get default trust manager");
        }

        return defaultTrustMgr;
    }

    /**
     * Creates default trust manager.
     */
    private static X509TrustManager createDefaultTrustManager() {

        X509TrustManager x509TrustManager = null;

        /*
         * Load trust manager.
         */
        try {

            /*
             * Obtain default TrustManagerFactory.
             */
            TrustManagerFactory tmFactory
                    = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            /*
             * Uses default Keystore.
             */
            tmFactory.init((KeyStore) null);

            /*
             * Obtain the list of trust managers.
             */
            TrustManager[] trustManagers = tmFactory.getTrustManagers();

            /*
             * Find first X509TrustManager in the list.
             */
            x509TrustManager = findX509TrustManager(trustManagers);

        } catch (NoSuchAlgorithmException | KeyStoreException e) {

        }

        // Null when the factory throws or offers no X509TrustManager; the exception is dropped and
        // getDefaultTrustManager reports the failure instead.
        return x509TrustManager;
    }

    /**
     * Find first X509TrustManager in the TrustManager list.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {

        X509TrustManager x509TrustManager = null;
        // The first X509 entry wins and later ones are ignored. The array is expected to be
        // non-null.
        for (TrustManager trustMgr : trustManagers) {
            if (trustMgr instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustMgr;
                break;
            }
        }

        return x509TrustManager;
    }
}
