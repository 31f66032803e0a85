/*
 * Collects numeric error codes on top of the protocol constants this class inherits by extending
 * IPP, and provides a process-wide debug switch with a print helper, plus a decoder that pulls an
 * HTTP status out of an HTTP server error code. The IPP_ERR_ codes are grouped by their upper 16
 * bits, so the family of any such code shows in code & 0xffff0000.
 */
package com.novell.iprint.android.ipp;

public class IPPError extends IPP
{

public static final int IPP_CLIENT = 3;

public static final int IPP_SERVER = 4;

public static final int IPP_ERR_UNCLASSIFIED = -1;

/**
 * No error is 0x10000, not 0, so a zero code must not be read as success; this family uses 0x10000
 * through 0x10012, each value once, though they are listed out of order, with 16 ahead of 14 and
 * 15.
 */
public static final int IPP_ERR_NONE = 0x10000 + 0;

public static final int IPP_ERR_REQUIRED_ATTRIBUTE_MISSING = 0x10000
		+ 1;

public static final int IPP_ERR_BAD_VALUE_TAG_IDENTIFIER = 0x10000 + 2;

public static final int IPP_ERR_REQUEST_BUFFER_TOO_SMALL = 0x10000 + 3;

public static final int IPP_ERR_BAD_VERSION = 0x10000 + 4;

public static final int IPP_ERR_BAD_STATUS_CODE = 0x10000 + 5;

public static final int IPP_ERR_BAD_DELIMITER = 0x10000 + 6;

public static final int IPP_ERR_GET_BYTE = 0x10000 + 7;

public static final int IPP_ERR_GET_SHORT = 0x10000 + 8;

public static final int IPP_ERR_GET_INT = 0x10000 + 9;

public static final int IPP_ERR_GET_STRING = 0x10000 + 10;

public static final int IPP_ERR_NO_DRIVER_FILE = 0x10000 + 11;

public static final int IPP_DRIVER_UP_TO_DATE = 0x10000 + 12;

public static final int IPP_ERR_BAD_ATTRIBUTES_PARM = 0x10000 + 13;

public static final int IPP_ERR_USER_CANCELLED_LOGIN = 0x10000 + 16;

public static final int IPP_ERR_NO_DRIVER_LISTED = 0x10000 + 14;

public static final int IPP_ERR_PW_RECORD_NOT_FOUND = 0x10000 + 15;

public static final int IPP_ERR_DRIVER_NOT_FOR_THIS_OS = 0x10000 + 17;

public static final int IPP_ERR_PRINTER_ALREADY_INSTALLED = 0x10000
		+ 18;

public static final int IPP_ERR_INVALID_UTF8_STRING = 0x20000
		+ 1;

public static final int IPP_ERR_ILLEGAL_STATE = 0x20000 + 2;

public static final int IPP_ERR_NULL_PARAM = 0x20000 + 0;

public static final int IPP_ERR_INVALID_PARAM = 0x20000 + 3;

public static final int IPP_ERR_INVALID_BASE64_STRING = 0x20000 + 4;

public static final int IPP_ERR_SHORT_RESPONSE = 0x30000;

public static final int IPP_ERR_INVALID_CODEPATH = 0x40000;

public static final int IPP_ERR_SECURITY_LIBRARY_UNAVAILABLE = 0x40003;

public static final int IPP_ERR_IO_ERROR = 0x40001;

public static final int IPP_ERR_UNEXPECTED_VALUE_TYPE = 0x40002;

/**
 * Codes in this family carry an HTTP status in their low 16 bits, which getHttpServerError
 * extracts.
 */
public static final int IPP_ERR_HTTP_SERVER_ERROR = 0xf0000;

public static final int IPP_ERR_CLIENT_UNAUTHORIZED = 0x60001;

public static final int IPP_ERR_CLIENT_NOT_FOUND = 0x60002;

public static final int IPP_ERR_CLIENT_INVALID_CREDENTIALS = 0x70001;

public static final int IPP_ERR_CERT_EXPIRED = 0x50001;

public static final int IPP_ERR_CERT_UNTRUSTED = 0x50000;

public static final int IPP_ERR_CERT_NOT_VALID_YET = 0x50002;

public static final int IPP_ERR_CERT_HOSTNAME_MISMATCH = 0x50003;

public static final int IPP_ERR_CERT_STORE_EXCEPTION = 0x50004;


/**
 * Static and shared by all callers; it starts false, so printDebugString prints nothing until
 * enableDebug is called.
 */
static boolean debug;

/**
 * The HTTP_ERR_ codes sit at 0x0000 and 0x1000-0x1009, below every IPP_ERR_ value except
 * IPP_ERR_UNCLASSIFIED at -1.
 */
public static final int	HTTP_ERR_NONE						= 0x0000;

public static final int	HTTP_ERR_BAD_URI					= 0x1000;

public static final int	HTTP_ERR_NO_HOST_NAME				= 0x1001;

public static final int	HTTP_ERR_BAD_CHUNK					= 0x1002;

public static final int	HTTP_ERR_MUST_USE_SECURE_PORT		= 0x1003;

public static final int	HTTP_ERR_BUFFER_TOO_SMALL			= 0x1004;

public static final int	HTTP_ERR_SERVER_VERSION_BAD			= 0x1005;

public static final int	HTTP_ERR_SERVER_HTTP_HEADER_BAD		= 0x1006;

public static final int	HTTP_ERR_SERVER_HTTP_RESPONSE_CODE	= 0x1007;

public static final int	HTTP_ERR_SERVER_REDIRECT_ERROR		= 0x1008;

public static final int	HTTP_ERR_SERVER_RECURSIVE_REDIRECT	= 0x1009;

public static final int	RES_ID								= 9;

public static boolean getDebug() { return debug; }

public static void enableDebug() { debug = true; }

public static void disableDebug() { debug = false; }

public static void printDebugString(String s) { if(debug) System.out.println(s); }

// Extracts the HTTP status from an IPP_ERR_HTTP_SERVER_ERROR code
public static int getHttpServerError(int errorCode) {
	// Example: 0xF0194 masked with 0xffff0000 gives 0xF0000, so the result is 0x194, or 404;
	// 0x10004 and -1 mask to other values and return HTTP_ERR_NONE, 0, which is also what an HTTP
	// server error carrying a status of 0 returns.
	if ((errorCode & 0xffff0000) == IPP_ERR_HTTP_SERVER_ERROR) {
		return errorCode & 0x0000ffff;
    } else {
		return HTTP_ERR_NONE;
	}
}

}
