package com.novell.iprint.android.application;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.novell.iprint.android.db.PrintServersProvider;
import com.novell.iprint.android.db.PrinterItemProvider;
import com.novell.iprint.android.db.PrinterOptionsProvider;
import com.novell.iprint.android.db.UsersProvider;
import com.novell.iprint.android.helpers.CertUtility;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.mdm.MDMConfig;
import com.novell.iprint.android.model.account.IPrintAccount;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * IPrintContext holds all necessary variables accessible through the entire lifecycle of application
 * instance, includes:
 * - Trusted certificates
 * - MDM configuration
 * - Boolean which decides if app should receive broadcast messages
 * - App version
 * 
 */
public class IPrintContext {

	private static final String LOG_TAG = IPrintContext.class.getName();
	/**
	 * Keyed by server address. It mirrors the certificate files named "servercertificate_" plus
	 * that address.
	 */
	private final Map<String, X509Certificate> trustedCerts = new HashMap<String, X509Certificate>();
	private MDMConfig mdmConfig = null;
	/**
	 * Memory cache for bitmaps
	 */
	private LruCache<String, Bitmap> mMemoryCache = null;
	/**
	 * One shared instance, created on the first getInstance call and never replaced afterwards.
	 */
	private static IPrintContext sInstance = null;
	private Boolean receiveBroadcastMessage = true;
	private boolean printersSyncedDuringAppStart = true;
	private String appVersion = null;

	private IPrintContext(){
		
	}
	
	//--------- Singleton init --- 
    public static IPrintContext getInstance() {
        if(sInstance == null) {
            sInstance = new IPrintContext();

        }
        return sInstance;
    }

	/**
	 * Save the trusted certificate data.
	 * The certificate is also persisted to the file.
	 * @param context
	 * @param serverAddress
	 * @param x509Certificate
	 */
	public void saveTrustedCertificate(Context context, String serverAddress, X509Certificate x509Certificate) {
		if(x509Certificate == null || serverAddress == null) {
			return;
		}
		
		// The file is written before the map entry. A null address or certificate returns with
		// nothing changed.
		CertUtility.saveCertificate(context, "servercertificate_" + serverAddress, x509Certificate);
		trustedCerts.put(serverAddress, x509Certificate);
	}
	
	/**
	 * Retrieve the trusted certificate for the server.
	 * If not available in the in-memory map, then its retrieved from the file.
	 * @param context
	 * @param serverAddress
	 * @return
	 */
	public X509Certificate getTrustedCertificate(Context context, String serverAddress) {
		if(serverAddress == null) {
			return null;
		}
		
		// A map hit never touches the file. On a miss, the certificate read from the file is
		// returned but not added to the map.
		if(!trustedCerts.isEmpty() && trustedCerts.containsKey(serverAddress)) {
			return trustedCerts.get(serverAddress);
		} else {
			return CertUtility.getCertificate(context, "servercertificate_" + serverAddress);
		}
	}
	
	/**
	 * Removes the trusted certificate information from in-memory map as well as the file.
	 * @param context
	 * @param serverAddress
	 */
	public void removeTrustedCertificate(Context context, String serverAddress) {
		if(serverAddress == null) {
			return;
		}

		if(!trustedCerts.isEmpty() && trustedCerts.containsKey(serverAddress)) {
			trustedCerts.remove(serverAddress);
		}
		// The file is removed even when the address was not in the map.
		CertUtility.removeCertificate(context, "servercertificate_" + serverAddress);
	}

	/**
	 * Check whether the given certificate is already present in in-memory store.
	 * @param x509Certificate
	 * @return
	 */
	public boolean containsTrustedCertificate(X509Certificate x509Certificate) {
		if(x509Certificate == null) {
			return false;
		}
		// Checks values with equals, so the same certificate stored under another address still
		// matches.
		return (!trustedCerts.isEmpty() && trustedCerts.containsValue(x509Certificate));
	}
	
	/**
	 * Check if user has "Accepted" the certificate before
	 * @param serverAddress
	 * @return true if user accepted the certificate, false otherwise
	 */
	public boolean checkCertificateAccepted(String serverAddress) {
		if(serverAddress == null) {
			return false;
		}

		// Only the in-memory map is checked. A certificate on disk counts as accepted only after
		// it has been loaded into memory.
		return (!trustedCerts.isEmpty() && trustedCerts.containsKey(serverAddress));
	}
	
	/**
	 * Reset the in-memory map as well as the file store holding the certificates
	 */
	public void resetTrustedCertificates(Context context) {
		if(!trustedCerts.isEmpty()) {
			trustedCerts.clear();
		}
		// Files are deleted even when the map was already empty.
		CertUtility.removeAllSelfSignedCertificateFiles(context);
	}

	
	public boolean isReceiveBroadcastMessage() {
		return receiveBroadcastMessage;
	}

	public void setReceiveBroadcastMessage(boolean receiveBroadcastMessage) {
		synchronized (this.receiveBroadcastMessage) {
			this.receiveBroadcastMessage = receiveBroadcastMessage;			
		}
	}

	/**
	 * Copies every stored certificate file into the map at startup, so later checks can use memory
	 * alone.
	 */
	public void getStoredSelfSignedCertificatesInMemory(Context context) {
		IPrintLogger.debug(LOG_TAG, "Getting Stored certificates from sandbox");
		//Get all stored certificate file names
		File[] files = CertUtility.GetSelfSignedCertificateFiles(context);
		if(files != null && files.length > 0 ){
			IPrintLogger.debug(LOG_TAG, "Stored certificates count = " + files.length);
			//Iterate through all and load each certificate into memory
			for (File file : files){
				String filename = file.getName();
				int startIndex = filename.indexOf("servercertificate_") + "servercertificate_".length();
				String serverAddr = filename.substring(startIndex, filename.lastIndexOf(".crt"));
				
				IPrintLogger.debug(LOG_TAG, "Certificate filename = " + filename);
				// Entries already in memory are neither reloaded nor overwritten.
				if(!trustedCerts.containsKey(serverAddr))
				{
					IPrintLogger.debug(LOG_TAG, "Loading certificate from server " + serverAddr + " to memory");

					//Load certificate
					X509Certificate x509Certificate = CertUtility.getCertificate(context,"servercertificate_" + serverAddr);
					// A file that fails to load is skipped and not added to the map.
					if(x509Certificate != null){
						//If certificate is loaded successfully then add it to memory store
						IPrintLogger.debug(LOG_TAG, "Certificate from server "+serverAddr + "loaded successfully ");

						trustedCerts.put(serverAddr, x509Certificate);
					}
				}
			}
		}
		else{
			IPrintLogger.debug(LOG_TAG, "No certificates stored locally");
		}
	}

	public MDMConfig getMDMConfig() {
		return mdmConfig;
	}

	public void setMdmConfig(MDMConfig config) {
		this.mdmConfig = config;
	}

	public boolean isScreenCaptureAllowed() {
		// Screen capture is allowed unless the MDM policy sets an explicit value.
		boolean result = true;
		
		if(mdmConfig != null) {
			Boolean allowed = mdmConfig.getSecurityPolicy().getScreenCaptureAllowed();
			if(allowed != null) {
				result = allowed;
			}
		}
		return result;
	}

	public boolean isRootedDeviceAllowed() {
		// Rooted devices are refused unless the MDM policy explicitly allows them.
		boolean result = false;
		
		if(mdmConfig != null) {
			Boolean allowed = mdmConfig.getSecurityPolicy().getRootedDeviceAllowed();
			if(allowed != null) {
				result = allowed;
			}
		}
		return result;
	}

	public void setPrintersSyncedDuringAppStart(boolean printersSyncedDuringAppStart) {
		this.printersSyncedDuringAppStart = printersSyncedDuringAppStart;
	}

	public boolean isPrintersSyncedDuringAppStart() {
		return printersSyncedDuringAppStart;
	}
	
	/**
	 * A null context does nothing. Printers and options are removed first, then servers and
	 * accounts, then in-memory credentials and certificates.
	 */
	public void resetiPrintApp(Context aContext){
		if(aContext != null){
			//Delete all printers
			aContext.getContentResolver().delete(PrinterItemProvider.PRINTERS_URI, null, null);
			//Delete printer options
			aContext.getContentResolver().delete(PrinterOptionsProvider.PRINTER_OPTIONS_URI, null, new String[]{});
			//Delete all servers
			aContext.getContentResolver().delete(PrintServersProvider.PRINT_SERVERS_URI, null, null);
			//Delete all accounts
			aContext.getContentResolver().delete(UsersProvider.USERS_URI, null, null);
			//Delete in memory credentials
			IPrintAccount.resetInMemoryCredentials();
			//Delete certificates
			resetTrustedCertificates(aContext);
		}
	}

    public String getAppVersion(Context aContext) {
        // Looked up once and cached. If the lookup fails the value stays null and is tried again
        // on the next call.
        if(appVersion == null){
            try {
				appVersion = aContext.getPackageManager().
						getPackageInfo(aContext.getPackageName(), PackageManager.GET_META_DATA).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				IPrintLogger.debug(LOG_TAG, "Failed to find version", e);
			}
        }
        return appVersion;
    }

}
