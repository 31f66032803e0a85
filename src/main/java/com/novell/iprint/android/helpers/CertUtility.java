package com.novell.iprint.android.helpers;

import android.content.Context;

import com.novell.iprint.android.log.IPrintLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.X509Certificate;

/**
 * Stores each certificate as a serialized Java object at <files dir>/certs/<certFileName>.crt. The
 * save, read and remove methods must build this path the same way, or they will not find each
 * other's files.
 */
public class CertUtility {

    private static final String LOG_TAG = "CertUtility";
    /**
     * Save the Certificate of a server to Disk. Certificates are stored
     * in the "certs" folder of the app's files directory.
     *
     * @param certFileName - Name of the cert file on disk. (Different apps, should have different cert files names for different clusters, unique to cluster)
     * @param cert - X509 Certificate.
     */
    public static void saveCertificate(Context context, String certFileName, X509Certificate cert) {
        ObjectOutputStream objectOutputStream = null;
        File certFile = null;
        try {
            Context applicationContext = context.getApplicationContext();
            File filesDir = applicationContext.getFilesDir();
            // The name is appended unchanged, so "cluster1" maps to certs/cluster1.crt. A name
            // containing "/" lands in a subfolder, which mkdirs below then creates.
            certFile = new File(filesDir + "/certs/" + certFileName + ".crt");
            IPrintLogger.debug(LOG_TAG, "Saving certificate to file = " + certFile.getPath());
            File parent = certFile.getParentFile();
            if (parent != null) {
                // exists() short-circuits, so mkdirs() only runs when the folder is missing. If
                // the folder cannot be created, nothing is written and nothing is logged.
                if (parent.exists() || parent.mkdirs()) {
                    // createNewFile returns false when a file of that name already exists. In that
                    // case the stored certificate is left as it was and only the error is logged.
                    if(certFile.createNewFile()) {
                    // Java serialization ties this file format to getCertificate, which reads it
                    // back with ObjectInputStream. A PEM or DER file placed in this folder will
                    // not load.
                    objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(certFile)));
                    objectOutputStream.writeObject(cert);
                    objectOutputStream.flush();
                    }
                    else
                    {
                       IPrintLogger.error(LOG_TAG, "saveCertificate - Failed to Create New File");
                    }
                }
            }
        } catch (IOException ex) {
            IPrintLogger.error(LOG_TAG, "saveCertificate failed", ex);
        } finally {
            // This runs on both success and failure. Closing also flushes the buffered stream, and
            // an IOException from close is logged, never thrown.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    IPrintLogger.error(LOG_TAG, "saveCertificate - failed to close objectoutputstream", e);
                }
            }
        }

    }

    /**
     * Get Certficate associated with given cluster from disk.
     *
     * @param certFileName - Name of the certificate file name for a cluster. (
     * Different apps, should have different cert files names for different clusters, unique to cluster)
     *
     * @return - Returns certs if available else null.
     */
    public static X509Certificate getCertificate(Context context, String certFileName) {

        ObjectInputStream objectInputStream = null;
        X509Certificate cert = null;
        try {
            Context applicationContext = context.getApplicationContext();
            File filesDir = applicationContext.getFilesDir();

            File certFile = new File(filesDir + "/certs/" + certFileName + ".crt");
            IPrintLogger.debug(LOG_TAG, "getCertificate called from file = " + certFile.getPath());
            // A missing file is not treated as an error: the method returns null without logging a
            // failure.
            if (certFile.exists()) {
                objectInputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(certFile)));
                // Any read failure, including a file that is not a serialized object stream, is
                // logged and becomes a null return.
                cert = (X509Certificate) objectInputStream.readObject();
            }

        } catch (IOException ex) {
            IPrintLogger.error(LOG_TAG, "getCertificate failed IOException", ex);
        } catch (ClassNotFoundException ex) {
            IPrintLogger.error(LOG_TAG, "getCertificate failed ClassNotFoundException", ex);
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    IPrintLogger.error(LOG_TAG, "getCertificate failed to close Onjectinputstream", e);
                }
            }
        }
        return cert;
    }

    /**
     * Remove certificate from disk.
     * @param certFileName - Name of the certificate file name for a cluster. (Different apps, should have different cert files names for different clusters, unique to cluster)
     */
    public static void removeCertificate(Context context, String certFileName) {
        IPrintLogger.debug(LOG_TAG, "RemoveCertificate called");
        Context applicationContext = context.getApplicationContext();
        File filesDir = applicationContext.getFilesDir();
        File f = new File(filesDir + "/certs/" + certFileName + ".crt");
        if (f.exists()) {
            // A failed delete is logged at debug level only and is not reported to the caller.
            if (!f.delete()) {
                IPrintLogger.debug(LOG_TAG, "removeCertificate - Failed to delete certificate file = " + f.getPath());
            }
        }
    }

    /**
     * Get Certificate files associated with self-signed certificate.
     *
     * @return - Returns certs if available else null.
     */
    public static File[] GetSelfSignedCertificateFiles(Context context) {
        IPrintLogger.debug(LOG_TAG, "GetSelfSignedCertificate called");
        Context applicationContext = context.getApplicationContext();
        File filesDir = applicationContext.getFilesDir();
        File file = new File(filesDir + "/certs");
        if (file.exists() && file.isDirectory()) {
           // listFiles returns an empty array for an empty folder and may return null on an I/O
           // error.
           return file.listFiles();
        }

        return null;
    }

    /**
     * Remove SelfSigned Certificate files from disk.
     */
    public static void removeAllSelfSignedCertificateFiles(Context context) {
        IPrintLogger.debug(LOG_TAG, "removeAllSelfSignedCertificateFiles called");
        Context applicationContext = context.getApplicationContext();
        File filesDir = applicationContext.getFilesDir();
        File file = new File(filesDir + "/certs");
        if (file.exists() && file.isDirectory()) {
            // Only the entries inside are deleted; the certs folder itself stays in place.
            File[] files = file.listFiles();
            for (File f: files) {
                f.delete();
            }
        }
    }
}
