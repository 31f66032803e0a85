package com.novell.iprint.android.ipp;

import com.novell.iprint.android.ipp.exception.IPPException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class IPPUri extends IPP {
	/**
	 * Signifier for having registered the com.novell.service.iPrint
	 * protocol handler package.
	 */
	static boolean ippUriHandlerEnabled = false;
	private static final Object ippUriHandlerEnabledMutex = new Object();
	private String ippUri;
	
	/**
	 * Full url to the printer
	 */
	URL fullURL;

	/**
	 * User requested host name or address
	 */
	String hostAddressOrName;

	/**
	 * Resolved host address
	 */
	String resolvedHostAddress;

	/**
	 * Printer name
	 */
	String printerName;

	/**
	 * Port identifier for the printer
	 */
	short port;

	/**
	 * Indication to use https for the printer
	 */
	boolean useHTTPS;
	
	public IPPUri(String ippUri) throws IPPException {
		this(ippUri, true);
	}
	
	public IPPUri(String ippUri, boolean useHttps) throws IPPException {
		updateUri(ippUri, useHttps);
	}
	
	public void updateUri(String ippUri, boolean useHttps) throws IPPException {
		String protocol = "https://";
		String safeIppUri;
		
		// Store the original URI so it can be reported later
		this.ippUri = ippUri;
		
		// Convert an "internal" URI that includes reserved characters into
		// an equivalent URI so that it can be handled by java.net.URL
		safeIppUri = escapeIPPUri(ippUri);

		// The handler list is changed once per process. The lock keeps two threads from both
		// prepending the package, and existing entries are kept after a "|" separator.
		synchronized (ippUriHandlerEnabledMutex) {
			if (!ippUriHandlerEnabled) {
				// Try and make sure java knows where to look for the
				// com.novell.service.iPrint protocol handlers
				String handler = System.getProperty("java.protocol.handler.pkgs");
				if (handler == null) {
					System.setProperty("java.protocol.handler.pkgs", "com.novell.service.iPrint");
				}
				else {
					System.setProperty("java.protocol.handler.pkgs", "com.novell.service.iPrint|" + handler);
				}

				// Set a flag saying we've done this
				ippUriHandlerEnabled = true;
			}

			if (!useHttps) {
				protocol = "http://";
			}
		}
		try {
			fullURL = new URL(safeIppUri.replaceFirst("^ipp://", protocol));
			// With plain http and no port, 631, the IPP port, is used instead of 80. With https
			// the scheme default, 443, applies below.
			if(!useHttps && fullURL.getPort() == -1) {
				fullURL = new URL(fullURL.getProtocol(), fullURL.getHost(), 631, fullURL.getFile());
			}
		}
		catch (MalformedURLException mue) {
			throw new IPPException("Malformed URL", IPPError.HTTP_ERR_BAD_URI, mue);
		}
		
		//use default port when port is not specified
		port = (short) (fullURL.getPort() != -1 ? fullURL.getPort() : fullURL.getDefaultPort());
		hostAddressOrName = fullURL.getHost();
		// Starts equal to the host name; no lookup is done here.
		resolvedHostAddress = fullURL.getHost();
		printerName = fullURL.getPath();
		useHTTPS = fullURL.getProtocol().equalsIgnoreCase("https");
	}
	/**
	 * Method for encoding a UTF-8 string.
	 * 
	 * @param str
	 * @return String
	 * @throws IPPException 
	 */
	public static String encode(String str) throws IPPException {
		try {
			// URLEncoder writes spaces as "+", which a URL path reads literally, so they become
			// "%20". A literal "+" is already "%2B" and is unaffected.
			return URLEncoder.encode(str, "UTF8").replaceAll("\\+", "%20");
		}
		catch (UnsupportedEncodingException e) {
			throw new IPPException("Unable to encode URL: invalid UTF8 String", IPPError.IPP_ERR_INVALID_UTF8_STRING, e);
		}
	}

	/**
	 * Method for decoding a UTF-8 string.
	 * 
	 * @param str
	 * @return String
	 * @throws IPPException 
	 */
	public static String decode(String str) throws IPPException {
		try {
			return URLDecoder.decode(str, "UTF8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IPPException("Unable to decode URL: invalid UTF8 String", IPPError.IPP_ERR_INVALID_UTF8_STRING, e);
		}
	}
	
	/**
	 * Method escaping printer name containing reserved characters in suffix of the
	 * supplied URI. This method does nothing if the URI already contains
	 * escaped characters.
	 * 
	 * @param uri
	 * @return String
	 * @throws IPPException 
	 */
	static public String escapeIPPUri(String uri) throws IPPException {
		// Any "%" counts as already escaped, so a name with a literal "%" is left unencoded.
		if (uri.contains("%")) {
			// Already escaped - leave it as-is
			return uri;
		}
		else {
			int pos = uri.lastIndexOf("/") + 1;
			String printerName = uri.substring(pos);
			return uri.substring(0, pos) + encode(printerName);
		}
	}

	/**
	 * @return the original ippUri
	 */
	public String getIppUri() {
		return ippUri;	
	}

	/**
	 * @param ippUri the ippUri to set
	 */
	public void setIppUri(String ippUri) {
		this.ippUri = ippUri;
	}
}
