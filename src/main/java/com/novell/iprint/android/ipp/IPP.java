/*
 * Defines the numeric vocabulary of the Internet Printing Protocol as this package uses it:
 * version words, value tags, group delimiter tags, status codes, job states, operation codes and
 * out-of-band tags, plus client configuration codes. Beyond constants, it keeps one static
 * transaction counter guarded by a static lock, and static accept-charset and accept-language
 * strings that each constructor call resets. Because the counter and both strings are static, all
 * instances and subclasses such as IPPError share them.
 */
package com.novell.iprint.android.ipp;

public class IPP {

/**
 * The version is packed with the major number in the high byte and the minor in the low byte: (1
 * << 8) + 0 is 0x0100, or 256, and 1.1 below is 0x0101, or 257, which fits the two-byte version
 * field that opens an IPP message.
 */
public final static int	IPP_VERSION_1_0						= ( ( 1 << 8 ) + 0 );

public final static int	IPP_VERSION_1_1						= ( ( 1 << 8 ) + 1 );

/**
 * Value tags are grouped by their upper four bits: 0x3x for these octet-string forms, 0x2x for
 * integers, 0x4x for character strings and 0x0x for delimiters, with the out-of-band tags at 0x1x
 * apart from the end-collection tag at 0x37.
 */
public final static int	OCTETSTRING_UNSPECIFIEDFORMAT		= 0x30;

public final static int	OCTETSTRING_DATETIME					= 0x31;

public final static int	OCTETSTRING_RESOLUTION				= 0x32;

public final static int	OCTETSTRING_RANGEOFINTEGER			= 0x33;

/**
 * Opens a collection value; the matching close is OUTOFBAND_END_COLLECTION, 0x37, which is
 * declared with the out-of-band tags rather than here.
 */
public final static int	OCTETSTRING_BEGIN_COLLECTION			= 0x34;

public final static int	OCTETSTRING_TEXT_WITH_LANG			= 0x35;

public final static int	OCTETSTRING_NAME_WITH_LANG			= 0x36;

public final static int	INTEGER_RESERVED						= 0x20;

public final static int	INTEGER_INTEGER						= 0x21;

public final static int	INTEGER_BOOLEAN						= 0x22;

public final static int	INTEGER_ENUM							= 0x23;

public final static int	CHARACTERSTRING_RESERVED				= 0x40;

public final static int	CHARACTERSTRING_TEXT_NO_LANG		= 0x41;

public final static int	CHARACTERSTRING_NAME_NO_LANG		= 0x42;

public final static int	CHARACTERSTRING_RESERVED2			= 0x43;

public final static int	CHARACTERSTRING_KEYWORD				= 0x44;

public final static int	CHARACTERSTRING_URI					= 0x45;

public final static int	CHARACTERSTRING_URISCHEME			= 0x46;

public final static int	CHARACTERSTRING_CHARSET				= 0x47;

public final static int	CHARACTERSTRING_NATURAL_LANG			= 0x48;

public final static int	CHARACTERSTRING_MIMEMEDIATYPE		= 0x49;

public final static int	CHARACTERSTRING_MEMBER_ATTR_NAME		= 0x4A;

/**
 * IPPAttributeGroup keeps a byte delimiterTag, and its no-argument constructor leaves it at 0, the
 * same value as DELIMITER_RESERVED.
 */
public final static int	DELIMITER_RESERVED					= 0x00;

public final static int	DELIMITER_OPERATION_ATTR_TAG			= 0x01;

public final static int	DELIMITER_JOB_ATTR_TAG				= 0x02;

public final static int	DELIMITER_END_OF_ATTR_TAG			= 0x03;

public final static int	DELIMITER_PRINTER_ATTR_TAG			= 0x04;

public final static int	DELIMITER_UNSUPPORTED_ATTR_TAG		= 0x05;

public final static int	DELIMITER_SUBSCRIPTION_ATTRIBUTES_TAG = 0x06;

public final static int	DELIMITER_EVENT_NOTIFICATION_ATTR_TAG = 0x07;

public final static int	DELIMITER_IDS_ATTR_TAG				= 0x0D;

public final static int	DELIMITER_REPOSITORY_ATTR_TAG		= 0x0E;

public final static int	DELIMITER_RESOURCE_ATTR_TAG			= 0x0F;

/**
 * In IPP, status codes from 0x0000 to 0x00FF are the successful ones; all seven here fall in
 * 0x0000-0x0006.
 */
public final static int	STATUS_OK								= 0x0000;

public final static int	STATUS_OK_IGNORED_SUBST				= 0x0001;

public final static int	STATUS_OK_CONFLICTING				= 0x0002;

public final static int	STATUS_OK_IGNORED_SUBSCRIPTIONS		= 0x0003;

public final static int	STATUS_OK_IGNORED_NOTIFICATIONS		= 0x0004;

public final static int	STATUS_OK_TOO_MANY_EVENTS			= 0x0005;

public final static int	STATUS_OK_BUT_CANCEL_SUBSCRIPTION	= 0x0006;

/**
 * Job-state values start at 3 for pending; 0 marks an unknown state, and no constant here uses 1
 * or 2.
 */
public final static int	JSTATE_UNKNOWN						= 0;

public final static int	JSTATE_PENDING						= 3;

public final static int	JSTATE_PENDING_HELD					= 4;

public final static int	JSTATE_PROCESSING						= 5;

public final static int	JSTATE_PROCESSING_STOPPED			= 6;

public final static int	JSTATE_CANCELLED						= 7;

public final static int	JSTATE_ABORTED						= 8;

public final static int	JSTATE_COMPLETED						= 9;

public final static int	OPERATION_RESERVED					= 0x0000;

public final static int	OPERATION_RESERVED2					= 0x0001;

public final static int	OPERATION_PRINTJOB					= 0x0002;

public final static int	OPERATION_PRINTURI					= 0x0003;

public final static int	OPERATION_VALIDATEJOB				= 0x0004;

public final static int	OPERATION_CREATEJOB					= 0x0005;

public final static int	OPERATION_SENDDOCUMENT				= 0x0006;

public final static int	OPERATION_SENDURI					= 0x0007;

public final static int	OPERATION_CANCELJOB					= 0x0008;

public final static int	OPERATION_GET_JOB_ATTRS				= 0x0009;

public final static int	OPERATION_GETJOBS					= 0x000A;

public final static int	OPERATION_GET_PRT_ATTRS				= 0x000B;

public final static int	OPERATION_HOLD_JOB					= 0x000C;

public final static int	OPERATION_RELEASE_JOB				= 0x000D;

public final static int	OPERATION_RESTART_JOB				= 0x000E;

public final static int	OPERATION_PAUSE_PRINTER				= 0x0010;

public final static int	OPERATION_RESUME_PRINTER				= 0x0011;

public final static int	OPERATION_PURGE_JOBS				= 0x0012;

public final static int	OPERATION_SET_PRINTER_ATTRIBUTES	= 0x0013;

public final static int	OPERATION_SET_JOB_ATTRIBUTES		= 0x0014;

public final static int	OPERATION_GET_PRINTER_SUPPORT_VALUES = 0x0015;

public final static int	OPERATION_CREATE_PRINTER_SUBSCRIPTION = 0x0016;

public final static int	OPERATION_CREATE_JOB_SUPSCRIPTION	= 0x0017;

public final static int	OPERATION_GETSUBSCRIPTION_ATTRIBUTES = 0x0018;

public final static int	OPERATION_GET_SUBSCRIPTIONS			= 0x0019;

public final static int	OPERATION_RENEW_SUBSCRIPTIONS		= 0x001A;

public final static int	OPERATION_CANCEL_SUBSCRIPTIONS		= 0x001B;

public final static int	OPERATION_GET_NOTIFICATIONS			= 0x001C;

public final static int	OPERATION_SEND_NOTIFICATIONS			= 0x001D;

public final static int	OPERATION_GET_CLIENT_PRT_SUPPORT_FILES = 0x0021;

public final static int	OPERATION_ENABLE_PRINTER				= 0x0022;

public final static int	OPERATION_DISABLE_PRINTER			= 0x0023;

public final static int	OPERATION_HOLD_NEW_JOBS				= 0x0025;

public final static int	OPERATION_RELEASE_HELD_NEW_JOBS		= 0x0026;

public final static int	OPERATION_DEACTIVATE_PRINTER		= 0x0027;

public final static int	OPERATION_ACTIVATE_PRINTER			= 0x0028;

public final static int	OPERATION_RESTART_PRINTER			= 0x0029;

public final static int	OPERATION_SHUTDOWN_PRINTER			= 0x002A;

public final static int	OPERATION_STARTUP_PRINTER			= 0x002B;

public final static int	OPERATION_REPROCESS_JOB				= 0x002C;

public final static int	OPERATION_CANCEL_CURRENT_JOB			= 0x002D;

public final static int	OPERATION_SUSPEND_CURRENT_JOB		= 0x002E;

public final static int	OPERATION_RESUME_JOB					= 0x002F;

public final static int 	OPERATION_PROMOTE_JOB                  = 0x0030;

public final static int 	OPERATION_SCHEDULE_JOB_AFTER           = 0x0031;

/**
 * The OPERATION_NOVELL_ codes run from 0x401A to 0x4025, in the range from 0x4000 up that IPP
 * leaves for vendor operations; they are not listed in numeric order, since 0x401B comes ahead of
 * 0x401A.
 */
public final static int	OPERATION_NOVELL_LIST_DRIVERS		= 0x401B;

public final static int	OPERATION_NOVELL_LIST_PRINTERS		= 0x401A;

public final static int	OPERATION_NOVELL_MGMT				= 0x401C;

public final static int	OPERATION_NOVELL_ADD_OBJECT			= 0x401D;

public final static int	OPERATION_NOVELL_LIST_OBJECT			= 0x401E;

public final static int	OPERATION_NOVELL_DELETE_OBJECT		= 0x401F;

public final static int	OPERATION_NOVELL_GET_DATA			= 0x4020;

public final static int	OPERATION_NOVELL_GET_PROFILE			= 0x4021;

public final static int	OPERATION_NOVELL_9					= 0x4022;

public final static int	OPERATION_NOVELL_10					= 0x4023;

public final static int	OPERATION_NOVELL_11					= 0x4024;

public final static int	OPERATION_NOVELL_12					= 0x4025;

/**
 * Out-of-band tags stand in place of a value rather than carry one; they are declared out of
 * numeric order, 0x15-0x17 first and then 0x10-0x13.
 */
public final static int	OUTOFBAND_NOT_SETTABLE				= 0x0015;

public final static int	OUTOFBAND_DELETE_ATTRIBUTE			= 0x0016;

// ADMIN SHOULD PROVIDE VALUE
public final static int	OUTOFBAND_ADMIN_DEFINE				= 0x0017;

public final static int	OUTOFBAND_UNSUPPORTED				= 0x0010;

public final static int	OUTOFBAND_DEFAULT					= 0x0011;

public final static int	OUTOFBAND_UNKNOWN					= 0x0012;

public final static int	OUTOFBAND_NO_VALUE					= 0x0013;

public final static int	OUTOFBAND_END_COLLECTION				= 0x0037;

public final static int	JOB_HOLD_NONE						= 0;

public final static int	JOB_HOLD_INDEFINITE					= 1;

public final static int	JOB_HOLD_DAY_TIME					= 2;

public final static int	JOB_HOLD_EVENING						= 3;

public final static int	JOB_HOLD_NIGHT						= 4;

public final static int	JOB_HOLD_WEEKEND						= 5;

public final static int	JOB_HOLD_SECOND_SHIFT				= 6;

public final static int	JOB_HOLD_THIRD_SHIFT					= 7;

public final static int	COMPRESS_NONE						= 0;

public final static int	COMPRESS_COMPRESS					= 1;

public final static int	COMPRESS_DEFLATE						= 2;

public final static int	COMPRESS_GZIP						= 3;

/**
 * COMPRESS_UNKNOWN is 10, leaving a gap after COMPRESS_GZIP at 3, so a check for 0 to 3 separates
 * the known methods from it.
 */
public final static int	COMPRESS_UNKNOWN						= 10;

public final static int	JOBS_LIST_ALL						= 0;

public final static int	JOBS_LIST_MINE						= 1;

// PRINTER TYPE FLAGS
public final static int	PRT_TYPE_WORKSTATION				= 0x00;

public final static int	PRT_TYPE_USER						= 0x01;

public final static int	PRT_TYPE_ANY						= 0x02;

public final static int	PRT_TYPE_BOGUS						= 0x03;

/**
 * These configuration codes reuse 0x00-0x02, the same values as the printer type flags above, so a
 * bare int does not show which set it belongs to.
 */
public final static int	PRT_CFG_PERSISTENT					= 0x00;

public final static int	PRT_CFG_VOLATILE_REBOOT				= 0x01;

public final static int	PRT_CFG_VOLATILE_DATE_TIME			= 0x02;

public final static String		MIME_TYPE_IPP						= "application/ipp";

public final static int	LIST_PRINTERS_IPP_SERVER				= 0;

public final static int	LIST_PRINTERS_NDS_CONTAINER			= 1;

public final static int	LIST_PRINTERS_NDS_BRANCH				= 2;

public final static int	LIST_PRINTERS_FILES					= 3;

/**
 * The two IPRINT_INI_ sets likewise overlap, using 0-2 and 0-3, as do the LIST_PRINTERS_ codes, so
 * callers must know which setting a number is for.
 */
public final static int	IPRINT_INI_AUTO_UPDATE_OFF			= 0;

public final static int	IPRINT_INI_AUTO_UPDATE_PROMPT		= 1;

public final static int	IPRINT_INI_AUTO_UPDATE_DONT_PROMPT	= 2;

public final static int	IPRINT_INI_USER_PRINTERS_WINDOWS_DEFAULT = 0;

public final static int	IPRINT_INI_USER_PRINTERS_TRY_USER	= 1;

public final static int	IPRINT_INI_USER_PRINTERS_ONLY		= 2;

public final static int	IPRINT_INI_USER_PRINTERS_INITIALIZE	= 3;

/**
 * Shared by every instance and subclass; it starts at 0, so the first id handed out is 1.
 */
private static int transactionId;

/**
 * Static lock for transactionId; being a private object instead of the class itself, no code
 * outside this class can synchronize on it.
 */
private static final Object transactionIdSem = new Object();

/**
 * Static and public, so any code can read or change it, and the next IPP constructor call
 * overwrites it; like acceptLanguage, it is null until an IPP or subclass object has been built.
 */
public static String acceptCharset;

public static String acceptLanguage;

/**
 * Although this is an instance constructor, it writes the two static fields, so creating any IPP,
 * including an IPPError, resets them to "*" and "en" for every user of the class.
 */
public IPP() {
	
		acceptCharset = "*";
		acceptLanguage = "en";
	
}

/**
 * The increment and the read happen under the same lock, so concurrent callers each get a
 * different number; after Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE and keeps counting
 * up through negatives and 0.
 */
public int getTransactionId() {

	synchronized( IPP.transactionIdSem) {

		IPP.transactionId++;

		return IPP.transactionId;
	}
}
}
