package com.novell.iprint.android.ipp;

import com.novell.iprint.android.callback.StreamProgressCallback;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ipp.exception.IPPException;
import com.novell.iprint.android.service.IPrintService;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The Class IPPHttp.
 */
public class IPPHttp extends IPP {

	private static final String LOG_TAG = IPPHttp.class.getName();
	private final String username;
	private final String password;
	private HttpURLConnection connection = null;
	private URL url = null;
	private boolean connected;
	private final IPPUri ippUri;
	int recvHTTPStatus;
	private InputStream inStream;
	private OutputStream outStream;
	private StreamProgressCallback progressCallback;
	private long fileSize;
	private long totalBytesUploaded;
	private String proxyAddress;

	/**
	 * Instantiates a new iPP HTTP.
	 *
	 * @param ippUrl the ipp url
	 * @param username the username
	 * @param password the password
	 * @param progressCallback
	 * @param fileSize
	 * @param proxyAddress
	 */
	public IPPHttp(IPPUri ippUrl, String username, String password, StreamProgressCallback progressCallback, long fileSize, String proxyAddress) {
		super();
		this.username = username;
		this.password = password;
		this.progressCallback = progressCallback;
		this.fileSize = fileSize;
		this.ippUri = ippUrl;
		this.proxyAddress = proxyAddress;
		this.url = ippUrl.fullURL;
	}

	/**
	 * Instantiates a new iPP HTTP with a progress callback.
	 * 
	 * @param url
	 * @param callback
	 * @param fileSize
	 */
	public IPPHttp(IPPUri url, StreamProgressCallback callback, long fileSize) {
		this(url, null, null, callback, fileSize, null);
	}

	/**
	 * Instantiates a new IPPHttp object with given IPPUri and file size
	 * 
	 * @param url
	 * @param fileSize - used to set the Transfer-Encoding header to chunked streaming mode
	 */
	public IPPHttp(IPPUri url, long fileSize) {
		this(url, null, null, null, fileSize, null);
	}
	
	/**
	 * Instantiates a new iPP HTTP with credentials.
	 * 
	 * @param url
	 * @param username
	 * @param password
	 * @param fileSize - used to set the Transfer-Encoding header to chunked streaming mode
	 */
	public IPPHttp(IPPUri url, String username, String password, long fileSize) {
		this(url, username, password, null, fileSize, null);
	}
	
	/**
	 * Instantiates a new iPP HTTP behind a proxy server
	 * 
	 * @param url
	 * @param username
	 * @param password
	 * @param callback
	 * @param proxyAddress
	 */
	public IPPHttp(IPPUri url, String username, String password, StreamProgressCallback callback, String proxyAddress) {
		// fileSize is 0 here, so chunked streaming is never chosen and a short upload is never
		// reported.
		this(url, username, password, callback, 0, proxyAddress);
	}
	
	/**
	 * Only valid when connection is an HttpsURLConnection, which holds when ippUri.useHTTPS is
	 * set. If the SSL context cannot be built, the error is only printed and the connection keeps
	 * its default socket factory.
	 */
	private void onSecureConn() {
		try {
			SSLContext context = IPrintService.getSSLContext();
			SSLSocketFactory socketFactory = context.getSocketFactory();

			((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reset connection.
	 *
	 * @throws IPPException the iPP exception
	 */
	private void resetConnection() throws IPPException {
		// Disconnect before any further attempt to create a new connection
		if (connected) {
			disconnect();
		}

		try {
			// A null Proxy from Utils.generateProxyHeader means the connection is opened directly.
			Proxy proxy = Utils.generateProxyHeader(proxyAddress);
			if (proxy != null) {// use a proxy
				connection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
		} catch (IOException e) {
			throw new IPPException("Unable to open connection: " + e.toString());
		}

		connection.setInstanceFollowRedirects(true);

		try {
			connection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			throw new IPPException("Unable to set POST request method on HttpURLConnection instance.");
		}
	}

	/**
	 * Disconnect.
	 */
	public void disconnect() {
		httpDisconnect();
	}

	/**
	 * Send simple request.
	 *
	 * @param contentType to send in header
	 * @param rqst the request
	 * @throws IPPException the iPP exception
	 * @throws IOException 
	 */
    public void sendSimpleRequest(String contentType, IPPRequest rqst) throws IPPException, IOException {
        httpSendPost(contentType, rqst.rqstBaos, null);
    }

    /**
     * Send data request.
     *
     * @param contentType to send in header
     * @param rqst the request
     * @param dataStream the input stream used to send data in call to httpSendPost
     * @throws IPPException the iPP exception
     * @throws IOException 
     */
    public void sendDataRequest(String contentType, IPPRequest rqst, InputStream dataStream ) throws IPPException, IOException {
        httpSendPost(contentType, rqst.rqstBaos, dataStream);
    }

	/**
	 * Gets the byte.
	 *
	 * @return the byte
	 * @throws IPPException the iPP exception
	 */
	public Byte getByte() throws IPPException {
		byte[] tmpA = httpReadNumBytes(1);

		if (tmpA != null && tmpA.length == 1) {
			Byte result = tmpA[0];

			IPPError.printDebugString("IPPHttp.getByte (" + result + ":0x" + Integer.toHexString(0xff & result) + ")");
			return result;
		} else {
			IPPError.printDebugString("IPPHttp.getByte failed");
			return null;
		}
	}

	/**
	 * Gets the short.
	 *
	 * @return the short
	 * @throws IPPException the iPP exception
	 */
	public Short getShort() throws IPPException {
		byte[] tmpA = httpReadNumBytes(2);

		if (tmpA != null && tmpA.length == 2) {

			// The masks stop sign extension of the promoted bytes. Big-endian: bytes 0x01 0x02
			// give 258, and 0xFF 0xFF gives -1.
			Short result = (short) (((tmpA[0] << 8) & 0xff00) | ((tmpA[1]) & 0x00ff));

			IPPError.printDebugString("IPPHttp.getShort (" + result + ":0x" + Integer.toHexString(0xffff & result) + ")");
			return result;
		} else {
			IPPError.printDebugString("IPPHttp.getShort failed");
			return null;
		}
	}

	/**
	 * Gets the int.
	 *
	 * @return the int
	 * @throws IPPException the iPP exception
	 */
	public Integer getInt() throws IPPException {
		byte[] tmpA = httpReadNumBytes(4);

		if (tmpA != null && tmpA.length == 4) {
			// Big-endian, as in getShort: bytes 00 00 01 00 give 256. The masks keep a negative
			// byte from filling the higher bits with ones.
			Integer result = ((tmpA[0] << 24) & 0xff000000) | ((tmpA[1] << 16) & 0x00ff0000) | ((tmpA[2] << 8) & 0x0000ff00) | ((tmpA[3]) & 0x000000ff);

			IPPError.printDebugString("IPPHttp.getInt (" + result + ":0x" + Integer.toHexString(result) + ")");
			return result;
		} else {
			IPPError.printDebugString("IPPHttp.getInt failed");
			return null;
		}
	}

	/**
	 * Gets the opaque data.
	 *
	 * @param length the length
	 * @return the opaque data
	 * @throws IPPException the iPP exception
	 */
	public byte[] getOpaqueData(short length) throws IPPException {
		// length is a signed short, so at most 32767 bytes can be requested.
		byte[] tmpA = httpReadNumBytes(length);

		if (tmpA != null && tmpA.length == length) {
			IPPError.printDebugString("IPPHttp.getOpaqueData (" + Short.toString(length) + ")");
			return tmpA;
		} else {
			IPPError.printDebugString("IPPHttp.getOpaqueData failed");
			return null;
		}
	}

	/**
	 * Gets the string.
	 *
	 * @param length the length
	 * @return the string
	 * @throws IPPException the iPP exception
	 */
	public String getString(short length) throws IPPException {
		byte[] tmpA = httpReadNumBytes(length);
		if (tmpA == null) {
			IPPError.printDebugString("IPPHttp.getString failed, no data array returned");
			return null;
		}

		// A short read is only logged here. Unlike getOpaqueData, this method does not return null
		// for it.
		if (tmpA.length != length) {
			IPPError.printDebugString("IPPHttp.getString failed, len " + length + " expected, len " + tmpA.length + " received");
		}

		String result = null;
		try {
			result = new String(tmpA, "UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new IPPException("Invalid UTF8 String encountered: " + e.toString(), IPPError.IPP_ERR_INVALID_UTF8_STRING);
		}

		IPPError.printDebugString("IPPHttp.getString of length " + Short.toString(length) + "(" + result + ")");
		return result;
	}

	/**
	 * Http connect.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void httpConnect() throws IOException {
		if (connected) {
			disconnect();
		}

		try {
			// Only the connect timeout is set here, at 2000 ms. Reads use whatever read timeout
			// the connection already has.
			connection.setConnectTimeout(2000);
			connection.connect();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		connected = true;
	}

	/**
	 * Http disconnect.
	 */
	public void httpDisconnect() {
		// Unlike httpAbort, this also drops inStream and closes outStream, so the next send must
		// open new streams.
		connection.disconnect();
		connected = false;
		inStream = null;
		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		outStream = null;
	}

	/**
	 * Http abort.
	 */
	public void httpAbort() {
		// Leaves inStream and outStream as they are; only the connection and the connected flag
		// change.
		connection.disconnect();
		connected = false;
		IPPError.printDebugString("httpAbort SUCCESS");
	}

	/**
	 * HttpSendPost takes in a HTTP Content Type and the outputstream of the 
	 * IPPRequest and handles redirects.
	 * 
	 * On a redirect the target URL is rebuilt from its parts and the request
	 * is sent again; a request with a dataStream fails instead.  The number of
	 * redirects is tracked to ensure a re-direct loop is not occurring.
	 *
	 * Handles redirects without calling httpReadResponseHeader(),
	 * call httpReadResponseHeader() next to determine the response code of the
	 * request.  If a IPP Header is expected (i.e. not a simple HTTP GET), then
	 * the first 8-bytes of the stream will be the IPP version, two-byte status, 
	 * and the request id.  getShort(), getShort(), and getInt() can be called 
	 * obtain these values respectively.
	 *
	 * @param contentType the content type to send in the header
	 * @param rqstBaos the byte array output stream for the request.
	 * @param dataStream the data to send after the request, may be null; it is closed when done
	 * @throws IPPException the iPP exception
	 */
	public void httpSendPost(String contentType, ByteArrayOutputStream rqstBaos, InputStream dataStream) throws IPPException, IOException {
		int rqstCount = 0;
		IPPError.printDebugString("======== httpSendPost ========");

		try {
			// At most 30 requests are sent while following redirects
			while (rqstCount < 30) {
				resetConnection();

				try {
					connection.setRequestMethod("POST");
				} catch (ProtocolException e) {
					throw new IPPException("Unable to set POST request method on HttpURLConnection instance.");
				}

				// Set the IPP header fields
				try {
					if (ippUri.useHTTPS) {
						onSecureConn();
						// Basic credentials are added only on HTTPS connections. They are the
						// UTF-8 bytes of "username:password" in Base64, and either value being
						// null means no Authorization header.
						if (username != null && password != null) {
							connection.setRequestProperty("Authorization", "Basic " + IPPHttp.base64Encode((username + ":" + password)));
						}
					}

					connection.setRequestProperty("Accept", MIME_TYPE_IPP);
					connection.setRequestProperty("Accept-Charset", acceptCharset);
					connection.setRequestProperty("Accept-Language", acceptLanguage);
					connection.setRequestProperty("User-Agent", "Novell iPrint Client (Android) - v01.00.00");
					connection.setRequestProperty("Content-type", contentType);

				} catch (NullPointerException e) {
					throw new IPPException("NULL pointer parameter setting HTTP header", IPPError.IPP_ERR_NULL_PARAM);
				} catch (IllegalStateException e) {
					throw new IPPException("Could not set HTTP header, already connected", IPPError.IPP_ERR_ILLEGAL_STATE);
				}

				// Set the IPP parameters
				try {
					// This overrides the true set in resetConnection, so the loop above sees every
					// 3xx response itself.
					connection.setInstanceFollowRedirects(false);
					connection.setUseCaches(false);
					connection.setDoOutput(true);
					connection.setRequestProperty("Connection", "close");
					// Stream files larger than 10 MB in chunks
					if (dataStream != null && fileSize > 10485760L) {
						connection.setChunkedStreamingMode(0);
					}
				} catch (IllegalStateException e) {
					throw new IPPException("Could not set HTTP connection parameter, already connected", IPPError.IPP_ERR_ILLEGAL_STATE);
				}

				//Send the request
				try {
					httpConnect();
				} catch (IOException e) {
					throw e;
				}

				httpDoSend(rqstBaos, dataStream);

				// Everything was sent, now check to see if there was a redirect
				try {
					int httpRspCode = connection.getResponseCode();

					//Did we get a redirect response code?
					if (httpRspCode == HttpURLConnection.HTTP_MOVED_PERM || httpRspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						// This was a redirect. The document was read on this pass and cannot be sent
						// again, so a request that carried one fails rather than arrive without it.
						if (dataStream != null) {
							throw new IPPException("Redirect received after the document was sent", IPPError.HTTP_ERR_SERVER_REDIRECT_ERROR);
						}
						String redirectTo = connection.getHeaderField("Location");
						if (redirectTo == null) {
							throw new IPPException("Server Response missing Location header on redirect", IPPError.HTTP_ERR_SERVER_REDIRECT_ERROR);
						}

						int defaultPort = 631;
						URL tmpUrl = null;
						// NOTE: java.net.URL doesn't take kindly to "ipp://" scheme.
						if (!redirectTo.regionMatches(true, 0, "ipp://", 0, 6)) {
							if (redirectTo.regionMatches(true, 0, "http://", 0, 7) || redirectTo.regionMatches(true, 0, "https://", 0, 8)) {
								tmpUrl = new URL(redirectTo);
								defaultPort = tmpUrl.getPort();
							} else {
								throw new IPPException("Unsupported protocol returned by redirect: " + redirectTo, IPPError.HTTP_ERR_SERVER_REDIRECT_ERROR);
							}
						} else {
							tmpUrl = new URL("http://" + redirectTo.substring(6));
							if (tmpUrl.getPort() == -1) {
								defaultPort = 631;
							} else {
								defaultPort = tmpUrl.getPort();
							}
						}
						String path = tmpUrl.getPath();
						String tmpPath = "";
						if (path.regionMatches(true, 0, "/ipps/", 0, 6)) {
							tmpPath = "/ipps/";
						} else if (path.regionMatches(true, 0, "/ipp/", 0, 5)) {
							tmpPath = "/ipp/";
						} else {
							tmpPath = path;
						}
						tmpPath += IPPUri.encode(path.substring(tmpPath.length()));
						String portString = "";
						if (defaultPort != -1) {
							portString = ":" + String.valueOf(defaultPort);
						}
						redirectTo = tmpUrl.getProtocol() + "://" + tmpUrl.getHost() + portString + tmpPath;
						url = new URL(redirectTo);
						//update ipp uri accordingly
						if (url.getProtocol().equalsIgnoreCase("http")) {
							ippUri.updateUri(redirectTo, false);
						} else if (url.getProtocol().equalsIgnoreCase("https")) {
							ippUri.updateUri(redirectTo, true);
						}
						// The next pass takes its URL from ippUri.fullURL, so url and ippUri stay
						// in step after updateUri.
						url = ippUri.fullURL;
						// rqstCount counts redirects only. A normal response leaves the loop
						// through the break below, so the check after the loop fires only after 30
						// redirects in a row.
						rqstCount++;

					} else if (httpRspCode == HttpURLConnection.HTTP_UNAUTHORIZED) {//Credentials are not correct
						throw new IPPException("IPP invalid Credentials", IPPError.IPP_ERR_CLIENT_INVALID_CREDENTIALS);
					} else {
						//We now have a valid response, so set up the input stream from the response
						inStream = connection.getInputStream();
						break;
					}
				} catch (IOException e) {
					// The connection may already have been closed because of an
					// error from the server, so try to return a meaningful exception 
					try {
						int rStatus = connection.getResponseCode();
						if (rStatus >= 400) {
							throw new IPPException(connection.getResponseMessage(), IPPError.IPP_ERR_HTTP_SERVER_ERROR | rStatus);
						}
						inStream = connection.getInputStream();
					} catch (IOException ioe) {
						throw new IPPException("Unable to read HTTP Response Code", IPPError.HTTP_ERR_SERVER_HTTP_RESPONSE_CODE, ioe);
					}

					throw new IPPException("Error Reading from HTTP Stream", IPPError.IPP_ERR_IO_ERROR, e);
				}
			}

			if (rqstCount >= 30) {
				throw new IPPException("Too many HTTP Redirects recieved (redirect loop?)", IPPError.HTTP_ERR_SERVER_RECURSIVE_REDIRECT);
			}
		} finally {
		    // dataStream is closed on every exit, including redirect-loop and credential
		    // exceptions, so callers must not reuse it.
		    if(dataStream != null) {
		    	try {
					dataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		}
	}

	/**
	 * Http send get.
	 *
	 * @throws IPPException the iPP exception
	 */
	public void httpSendGet() throws IPPException {
		IPPError.printDebugString("======== httpSendGet ========");
		// A new connection each time, as for a POST: none exists before the first request, and a
		// used one cannot take a new method.
		resetConnection();
		try {
			connection.setRequestMethod("GET");
		} catch (ProtocolException e) {
			throw new IPPException("Unable to set GET request method on HttpURLConnection instance.");
		}

		// Set the IPP header fields
		try {
			connection.setRequestProperty("Accept", MIME_TYPE_IPP);
			connection.setRequestProperty("Accept-Charset", acceptCharset);
			connection.setRequestProperty("Accept-Language", acceptLanguage);
		} catch (NullPointerException e) {
			throw new IPPException("NULL pointer parameter setting HTTP header", IPPError.IPP_ERR_NULL_PARAM);
		} catch (IllegalStateException e) {
			throw new IPPException("Could not set HTTP header, already connected", IPPError.IPP_ERR_ILLEGAL_STATE);
		}

		// Set the IPP parameters
		try {
			connection.setUseCaches(false);
		} catch (IllegalStateException e) {
			throw new IPPException("Could not set HTTP connection parameter, already connected", IPPError.IPP_ERR_ILLEGAL_STATE);
		}

		//Send the request
		int rsp = 0;
		try {
			httpConnect();
		} catch (IOException e) {
			throw new IPPException("Unable to send IPP Request", IPPError.IPP_ERR_IO_ERROR, e);
		}

		// Any status of 400 or above ends the exchange. connected is cleared without calling
		// disconnect.
		try {
			rsp = connection.getResponseCode();
			if (rsp >= 400) {
				connected = false; // Major error, no further communication. 
				throw new IPPException(connection.getResponseMessage(), IPPError.IPP_ERR_HTTP_SERVER_ERROR | rsp);
			}
			inStream = connection.getInputStream();
		} catch (IOException e) {
			// The connection may already have been closed because of an
			// error from the server, so try to return a meaningful exception 
			connected = false; // Major error
			if (rsp >= 400) {
				throw new IPPException("HTTP Error", IPPError.IPP_ERR_HTTP_SERVER_ERROR | rsp);
			}

			throw new IPPException("Unable to send IPP Request", IPPError.IPP_ERR_IO_ERROR, e);
		}
	}

	/**
	 * Http read response header.
	 *
	 * @throws IPPException the iPP exception
	 */
	public void httpReadResponseHeader() throws IPPException {
		IPPError.printDebugString("IPPHttp.httpReadResponseHeader()");
		try {
			// Meant to be called after httpSendPost has finished. Statuses of 400 and above become
			// an IPPException coded 0xf0000 | status.
			recvHTTPStatus = connection.getResponseCode();
			if (recvHTTPStatus >= 400) {
				throw new IPPException(connection.getResponseMessage(), IPPError.IPP_ERR_HTTP_SERVER_ERROR | recvHTTPStatus);
			}
		} catch (IOException e) {
			throw new IPPException("Unable to read HTTP Response Code", IPPError.HTTP_ERR_SERVER_HTTP_RESPONSE_CODE, e);
		}

		IPPError.printDebugString("IPPHttp.httpReadResponseHeader() -- got response code: " + String.valueOf(recvHTTPStatus));

		IPPError.printDebugString("IPPHttp.httpReadResponseHeader() -- got content length: " + connection.getContentLength());
	}

	/**
	 * Http read num bytes.
	 *
	 * @param numBytes the num bytes
	 * @return the byte[]
	 * @throws IPPException the iPP exception
	 */
	public byte[] httpReadNumBytes(int numBytes) throws IPPException {

		try {
			// A request for 0 bytes skips the loop and returns an empty array without touching
			// inStream.
			byte[] tmpA = new byte[numBytes];
			int numBytesRead = 0;
			int totalNumBytesRead = 0;
			/*
			* The printer may not supply all requested bytes at once, so keep
			* reading until either enough bytes have arrived or inStream.read
			* returns -1.  In the latter case the bytes received are discarded
			* and the failure is signalled by returning null.
			*/
			while (numBytes > totalNumBytesRead) {
				numBytesRead = inStream.read(tmpA, totalNumBytesRead, numBytes - totalNumBytesRead);
				if (numBytesRead == -1) {
					break;
				}
				totalNumBytesRead += numBytesRead;
			}

			if (numBytesRead == -1) {
				return null;
			} else if (totalNumBytesRead != numBytes) {
				// The byte array returned is sized to the number of bytes read.
				byte[] tmpA2 = new byte[totalNumBytesRead];
				System.arraycopy(tmpA2, 0, tmpA, 0, totalNumBytesRead);
				return tmpA2;
			} else {
				return tmpA;
			}

		} catch (IOException e) {
			// The connection may already have been closed because of an
			// error from the server, so try to return a meaningful exception 
			try {
				int rStatus = connection.getResponseCode();
				if (rStatus >= 400) {
					throw new IPPException(connection.getResponseMessage(), IPPError.IPP_ERR_HTTP_SERVER_ERROR | rStatus);
				}
			} catch (IOException ioe) {
				throw new IPPException("Unable to read HTTP Response Code", IPPError.HTTP_ERR_SERVER_HTTP_RESPONSE_CODE, ioe);
			}

			throw new IPPException("Error Reading from HTTP Stream", IPPError.IPP_ERR_IO_ERROR, e);
		}
	}

	/**
	 * Http do send.
	 *
	 * @param requestBody the request body
	 * @param dataStream the data to send after the request body, may be null
	 * @throws IPPException the iPP exception
	 */
	public void httpDoSend(ByteArrayOutputStream requestBody, InputStream dataStream) throws IPPException {
		try {
			// An existing outStream is reused. httpDisconnect nulls it, so a fresh connection from
			// resetConnection always gets its own output stream.
			if (outStream == null) {
				outStream = connection.getOutputStream();
			}
			requestBody.writeTo(outStream);
		} catch (IOException e) {
			disconnect();
			throw new IPPException("Unable to send IPP Request", IPPError.IPP_ERR_IO_ERROR, e);
		}

		totalBytesUploaded = 0;
		byte[] readBuffer = new byte[Constants.BUFFER_SIZE];
		long totalBytesSentSinceLastFlush = 0;
		try {
			// send File content, if any, to the outStream...
			if (dataStream != null) {
				int read = 0;
				// Note that read() returns -1 at EOF
				do {
					// Cancellation is checked before each read. A cancel drops the connection and
					// throws, so the partly sent request is never completed.
					if (progressCallback != null && progressCallback.shouldCancel()) {
						disconnect();
						throw new IPPException("Upload cancelled", IPPError.IPP_ERR_IO_ERROR);
					}
					read = dataStream.read(readBuffer, 0, Constants.BUFFER_SIZE);
					if (read > 0) {
						outStream.write(readBuffer, 0, read);
						totalBytesUploaded += read;
						// notify the progress callback...
						totalBytesSentSinceLastFlush += read;
						if (progressCallback != null) {
							progressCallback.onProgress(totalBytesUploaded);
						}

						// Flush after each megabyte so that data does not remain unsent.
						if (totalBytesSentSinceLastFlush > 1048576L) {
							outStream.flush();
							totalBytesSentSinceLastFlush = 0;
						}
					}
				} while (read != -1);
				// fileSize is 0 for the proxy constructor, so this shortfall check never reports
				// anything there.
				if (totalBytesUploaded < fileSize) {
					if (progressCallback != null) {
						progressCallback.onError(totalBytesUploaded);
					}
				}
			}
		} catch (EOFException eofe) {
			if (progressCallback != null) {
				progressCallback.onError(totalBytesUploaded);
			}
		} catch (IOException e) {
			disconnect();
			if (progressCallback != null) {
				progressCallback.onError(totalBytesUploaded);
			}
			throw new IPPException("Unable to send IPP Request", IPPError.IPP_ERR_IO_ERROR, e);
		}
	}

	//=============== STATIC METHODS ===============//

	/*
	* The following methods are public helper methods for any app that wants to explicitly
	* use Base64 encoding/decoding.
	*/
	/**
	 * Base64Encode takes in a regular byte array and Base64 Encodes it and returns it as a byte array.
	 *
	 * @param bytesToEncode the bytes to encode
	 * @return the byte[]
	 */
	public static byte[] base64Encode(byte[] bytesToEncode) {
		if (bytesToEncode == null) {
			return null;
		}

		int len = bytesToEncode.length;
		// Every 3 input bytes become 4 output characters, rounded up. For example, 1 byte gives 4
		// characters and 4 bytes give 8.
		int totalB64_len = ((bytesToEncode.length + 2) / 3) * 4;
		byte[] b64Enc = new byte[totalB64_len];

		int currentB64_x = 0;
		for (int bc = 0; bc < len;) {
			// Get the three bytes to translate
			byte b1 = bytesToEncode[bc++];
			// Missing bytes of the last group are taken as 0. Their output characters are then
			// overwritten with '=' below.
			byte b2 = (bc < len) ? bytesToEncode[bc++] : 0;
			byte b3 = (bc < len) ? bytesToEncode[bc++] : 0;

			// Encode the first six bits of b1
			byte b64_temp1 = (byte) ((b1 >> 2) & 0x3F); /* copy 6-bits from beginning of b1 */

			// Encode the remaining two bits of b1, plus high nibble of b2
			byte b64_temp2 = (byte) (((b1 << 4) & 0x30) | (((b2 >> 4) & 0xF))); /* copy last 2-bits from b1, plus high nibble of b2 */

			// Encode the low nibble of b2, plus the high 2-bits from b3
			byte b64_temp3 = (byte) (((b2 << 2) & 0x3C) | (((b3 >> 6) & 0x03))); /* copy low nibble from b2, plus high 2 bits of b3 */

			// Encode the last six bits of b3
			byte b64_temp4 = (byte) (b3 & 0x3F);

			b64Enc[currentB64_x++] = b64_temp1;
			b64Enc[currentB64_x++] = b64_temp2;
			b64Enc[currentB64_x++] = b64_temp3;
			b64Enc[currentB64_x++] = b64_temp4;

			// Map the four 6-bit values to their Base64 ascii characters
			int last4Bytes = currentB64_x - 4;
			for (int i = last4Bytes; i < last4Bytes + 4; i++) {
				// Values 0-25 map to 'A'-'Z' (+65), 26-51 to 'a'-'z' (+71), and 52-61 to '0'-'9'
				// (-4). For example, 26 becomes 97, which is 'a'.
				short curByte = b64Enc[i];
				if (curByte < 26) { // Uppercase letter
					curByte += 65;
					b64Enc[i] = (byte) curByte;
				} else if (curByte < 52) { // Lowercase letter
					curByte += 71;
					b64Enc[i] = (byte) curByte;
				} else if (curByte < 62) { // Digit
					curByte -= 4;
					b64Enc[i] = (byte) curByte;
				} else if (curByte == 62) {
					b64Enc[i] = (byte) '+';
				} else {
					b64Enc[i] = (byte) '/';
				}
			}
		}

		// Set the rest of the array to '='
		int padding = (bytesToEncode.length * 4) / 3;
		while (++padding < b64Enc.length) {
			b64Enc[padding] = (byte) '=';
		}

		return b64Enc;
	}

	/**
	 * Base64Encode takes in a regular string and Base64 Encodes it and returns it as a string.
	 *
	 * @param toEncode the string to encode
	 * @return the string
	 * @throws IPPException the iPP exception
	 */
	public static String base64Encode(String toEncode) throws IPPException {
		if (toEncode == null) {
			return null;
		}

		byte[] bytesToEncode = null;
		try {
			bytesToEncode = toEncode.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new IPPException("Unable to Base64 Encode string: invalid UTF8 string.", IPPError.IPP_ERR_INVALID_UTF8_STRING);
		}

		String result = null;
		try {
			result = new String(base64Encode(bytesToEncode), "UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new IPPException("Unable to Base64 Encode string: Base64 Encoded String not valid UTF8.", IPPError.IPP_ERR_INVALID_UTF8_STRING);
		}

		return result;
	}

	/**
	 * Base64Decode takes in a Base64 Encoded array of bytes and decodes it and returns it as a regular array of bytes.
	 * The input array is overwritten with the 6-bit values during decoding.
	 *
	 * @param bytesToDecode the bytes to decode
	 * @return the byte[]
	 * @throws IPPException the iPP exception
	 */
	public static byte[] base64Decode(byte[] bytesToDecode) throws IPPException {
		if (bytesToDecode == null) {
			return null;
		}

		// Each 4 characters give 3 bytes, less one for each trailing '=' among the last two
		// characters. For example, "QQ==" decodes to 1 byte. Characters beyond the last full group
		// of 4 are ignored.
		int decodedLen = (bytesToDecode.length / 4) * 3;
		if (decodedLen > 0) {
			if (bytesToDecode[bytesToDecode.length - 1] == '=') {
				decodedLen--;
				if (decodedLen > 0 && bytesToDecode[bytesToDecode.length - 2] == '=') {
					decodedLen--;
				}
			}
		}

		byte[] decoded = new byte[decodedLen];

		int b64_bc = 0;
		int bc = 0;

		while (bc < decoded.length) {
			for (int i = b64_bc; i < b64_bc + 4; i++) {
				int curByte = bytesToDecode[i];
				if (curByte >= 65 && curByte <= 90) { // Ascii character A-Z, subtracting 65 yields values 0-25
					curByte -= 65;
					bytesToDecode[i] = (byte) curByte;
				} else if (curByte >= 97 && curByte <= 122) { // Ascii character a-z, subtracting 71 yields values 26-51
					curByte -= 71;
					bytesToDecode[i] = (byte) curByte;
				} else if (curByte >= 48 && curByte <= 57) { // Ascii character 0-9, adding 4 yields values 52-61
					curByte += 4;
					bytesToDecode[i] = (byte) curByte;
				} else if (curByte == '+') {
					bytesToDecode[i] = 62;
				} else if (curByte == '/') {
					bytesToDecode[i] = 63;
				} else if (curByte == '=') {
					bytesToDecode[i] = 0;
				} else {
					throw new IPPException("Invalid Base64 String", IPPError.IPP_ERR_INVALID_BASE64_STRING);
				}
			}

			//Decode the next three bytes
			decoded[bc] = (byte) (((bytesToDecode[b64_bc] << 2) | (bytesToDecode[b64_bc + 1] >> 4)) & 0xFF);
			if (bc + 1 < decoded.length) {
				decoded[bc + 1] = (byte) (((bytesToDecode[b64_bc + 1] << 4) | (bytesToDecode[b64_bc + 2] >> 2)) & 0xFF);
			}
			if (bc + 2 < decoded.length) {
				decoded[bc + 2] = (byte) (((bytesToDecode[b64_bc + 2] << 6) | bytesToDecode[b64_bc + 3]) & 0xFF);
			}

			b64_bc += 4;
			bc += 3;
		}

		return decoded;
	}

	/**
	 * Base64Decode takes in a regular string and Base64 Decodes it and returns it as a string.
	 *
	 * @param stringToDecode the string to decode
	 * @return the string
	 * @throws IPPException the iPP exception
	 */
	public static String base64Decode(String stringToDecode) throws IPPException {
		if (stringToDecode == null) {
			return null;
		}

		byte[] bytesToDecode = null;
		try {
			bytesToDecode = stringToDecode.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new IPPException("Invalid Base64 String", IPPError.IPP_ERR_INVALID_BASE64_STRING);
		}

		String result = null;
		try {
			result = new String(base64Decode(bytesToDecode), "UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new IPPException("Unable to Base64 Decode string: decoded bytes not a valid UTF8 string.", IPPError.IPP_ERR_INVALID_UTF8_STRING);
		}

		return result;
	}

	public long getTotalBytesUploaded() {
		return totalBytesUploaded;
	}
}
