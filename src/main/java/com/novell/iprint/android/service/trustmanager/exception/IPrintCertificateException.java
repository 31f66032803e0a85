/*
 * A CertificateException that keeps the certificate chain being checked next to the underlying
 * cause, so whoever catches it can read that chain back through getCertPath.
 */
package com.novell.iprint.android.service.trustmanager.exception;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Custom Certificate Exception used by Trust Manager.
 *
 */
public class IPrintCertificateException
        extends CertificateException {

    private static final long serialVersionUID = 1550369697065622372L;

    /**
     * Stored exactly as passed to the constructor, so it is null if the chain given was null.
     */
    private final X509Certificate[] certPath;

    public IPrintCertificateException(Exception nested, X509Certificate[] certs) {
        super(nested);
        certPath = certs;
    }

    public X509Certificate[] getCertPath() {
        return certPath;
    }
}
