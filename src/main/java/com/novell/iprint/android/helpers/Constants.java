/*
 * Holds the app's shared constants: intent extra and preference keys, error and status codes,
 * activity request and result codes, dialog tags, URL and size values, and small enums for print
 * protocol, page size and orientation. All members are static final except TLS_PROTOCOLS_ENABLED,
 * a public array that callers can reassign or change in place. The page size and orientation enums
 * map stored integers back to constants through lookups that fall back to a default. The nested
 * MimeType strings are compile-time constants, which lets ExtensionsUtil use them as switch case
 * labels.
 */
package com.novell.iprint.android.helpers;

/**
 * Global constants the application.
 */
public class Constants {

    public static final String EXTRA_EULA = "extra.EULA";

    public static final String EXTRA_APPLY_MDM_CONFIG = "extra.ApplyMDMConfig";

    /**
     * Preference keys name stored values, so changing one of these strings leaves values saved
     * under the old key unreachable.
     */
    public static final String PREF_INITIAL_RUN_V110 = "prefs_initial_run_config_v110";

    public static final String PREF_APP_VERSION = "prefs_app_version";

    public static final String PREF_CURRENT_HOME_PAGE_CLASS = "pref_current_home_page";

    // UTF-8 Charset used to encode Strings.
    public static final String DEFAULT_CHARSET = "utf-8";
    /**
     * These two codes are negative, which keeps them apart from the positive error codes 91 to 99
     * declared below.
     */
    public static final int MOBILE_ACCESS_DISABLED = -403;
    public static final int ROOTED_DEVICE_ACCESS_DISABLED = -404;

    public static final String IPRINTSERVER = "iprintserver";
    public static final String IPRINTSERVERADDRESS = "iprintserveraddress_";

    public static final String NOSERVERS = "noserver";

    public static final String MATCHED_HOST_SERVER = "matched_server";

    public static final String MATCHED_HOST_SERVER_ID = "matched_server_id";

    public static final String DISPLAY_CONFIGURE_BUTTON = "display_configure_button";

    /**
     * The error codes in this group are the distinct values 92 to 99, and
     * PRINTER_NOT_ACCEPTING_JOBS further down takes 91, so a new error code has to avoid that
     * whole range to stay unambiguous.
     */
    public static final int SERVER_NOT_REACHABLE_ERROR = 93;

    public static final int UNKNOWN_HOST_ERROR = 94;
    public static final int PRINT_FAILED_UNAUTHORIZED_USER = 95;
    public static final int PRINT_FAILED_FILE_NOT_FOUND = 96;

    public static final int PRINT_FAILED_UNKNOWN_ERROR = 97;
    public static final int LOGIN_FAILURE_ERROR = 98;
    public static final int INTERNET_UNAVAILABLE_ERROR = 92;
    public static final int SSL_CERT_ACCEPT_ERROR = 99;


    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_CANCELLED = 3;

    public static final String ALERT_DIALOG_TAG = "alert_dialog";
    public static final String PROXY_DIALOG_TAG = "proxy_dialog";
    public static final String NUMBER_PICKER_DIALOG_TAG = "number_picker_dialog";
    public static final String PAGE_RANGE_DIALOG_TAG = "page_range_dialog";
    public static final String PROGRESS_DIALOG_TAG = "progress_dialog";

    public static final String EXTRA_THROWABLE = "extrathrowable";

    public static final String SELECTED_PRINTER_ID_EXTRA = "selected_printer_id";
    public static final String SELECTED_PRINTER_ITEM_EXTRA = "selected_printer_item";
    public static final String SELECTED_COMPATIBLE_PRINTER_EXTRA = "selected_compatible_printer_item";

    public static final String JOB_CANCELLED_BY_OPERATOR = "Job Cancelled, Cancelled by Operator";
    public static final String SILENT_CANCELLED_BY_OPERATOR = "Silent Cancelled by Operator";
    public  static final String JOB_EXPIRED = "Cancelled due to Walkup Expiry";

    public static final String LOG_FILENAME_SUFFIX="iprintlogfile.txt";

    public static final String RECEIVER = "receiver";
    public static final String EXCEPTION = "exception";
    public static final String STATUS = "status";
    public static final String RESPONSE_CODE = "response_code";
    public static final String BYTES_SENT = "bytes_sent";
    /**
     * Request and result codes share small integers. EMAIL_LOG_SUBMISSION_CODE and
     * PRINTER_SELECT_REQUEST_CODE are both 1, and PRINT_SUBMIT_REQUEST_CODE equals
     * CONFIGURE_CANCELED at 2, so a handler that can see more than one of them needs more than the
     * number to tell them apart.
     */
    public static final int EMAIL_LOG_SUBMISSION_CODE = 1;
    public static final int ON_CONFIGURE_REQUEST_CODE = 4;
    public static final int CONFIGURE_CANCELED = 2;
    public static final int CONFIGURE_SUCCEEDED = 1;
    public static final int CONFIGURE_FAILED = 0;
    public static final int SERVER_MANAGEMENT_REQUEST_CODE = 64;
    public static final int ALERT_DIALOG = 0;
    public static final int PRINTER_SELECT_REQUEST_CODE = 1;
    public static final int PRINT_SUBMIT_REQUEST_CODE = 2;
    public static final int ADD_SERVER_REQUEST_CODE = 256;
    public static final int CONFIGURE_SERVER_REQUEST_CODE = 16;
    /**
     * 0x0080 is decimal 128, which differs from the other request codes 2, 4, 8, 16, 64 and 256
     * and from the 1 used by two of them.
     */
    public static final int QR_SCAN_REQUEST_CODE = 0x0080;
    public static final int ON_SHOW_EULA_ACCEPTANCE_CODE = 8;
    public static final int SERVER_MGMT_RESULT_DELETED = 1001;
    /**
     * These three values are the numbers IPP uses for the idle, processing and stopped printer
     * states.
     */
    public static final int PRINTER_IDLE = 3;
    public static final int PRINTER_RUNNING = 4;
    public static final int PRINTER_STOPPED = 5;
    public static final int BUFFER_SIZE = 4096;
    public static final int TABLET_DEVICE_WIDTH = 820;
    public static final String   LICENSE_PAGE_TYPE = "licensePage";
    public static final String   THIRD_PARTY_LICENSE_PAGE_TYPE = "thirdPartyLicensePage";

    //HelpUrlBase Url
    public static final String HelpUrlBase =
            "https://www.microfocus.com";
    //HelpUrl
    public static final String HelpUrlEndPath =
            "/documentation/iprint/iprint-23.4/iprintandroidfaq/#help_toc";


    //TLS Protocol Versions
    public static String[] TLS_PROTOCOLS_ENABLED ={"TLSv1.2","TLSv1.3"};
    /**
     * Protocol names use the standard JSSE spelling, such as "TLSv1.3", which is the form
     * SSLContext.getInstance and setEnabledProtocols accept.
     */
    public static final String TLS_VERSION="TLSv1.3";

    public static final int PRINTER_NOT_ACCEPTING_JOBS =91;

    /**
     * Path Scheme Names and 10MB File Size
     */
    public static final String SCHEME_FILE = "file";
    public static final String SCHEME_CONTENT = "content";
    public static final String FILE_PROTOCOL_URL = "file://";
    public static final String HTTPS_PROTOCOL_URL = "https://";
    public static final String HTTP_PROTOCOL_URL = "http://";
    public static final String SERVER_ENDPOINT = "https://%s/iprint/";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. The product is computed in int, where it fits, and is
     * then widened to long.
     */
    public static final long TENMB_SIZE = 10 * 1024 * 1024;
    // 1000000 1MB (MegaByte), 1048576 1MiB (Mebi Byte)
    public static final String CALLED_TO_ADD_SERVER = "called_to_add_server";

    public static final String INITIAL_LAUNCH_CONFIGURE = "initial_launch_configure";
    public static final String CERTIFICATEFILE_PREFIX="servercertificate_";
    public static final String SCAN_RESULT ="scanner.result";

    /**
     * Result codes of REST job operations.
     */
    public static final class REST {
        /**
         * REST_JOB is private and equals REST_JOB_OPERATION_SUCCESS. The job codes run from 5700
         * to 5703, while the release-access code 2001 lies outside that block.
         */
        private static final int REST_JOB = 5700;
        public static final int REST_JOB_OPERATION_SUCCESS = 5700;
        public static final int REST_JOB_OPERATION_FAILED = 5701;
        public static final int REST_JOB_NOT_FOUND = 5702;
        public static final int REST_JOB_MOVE_OPR_FAILED_TO_DEST_PRINTER = 5703;
        public static final int REST_PRINTER_RELEASE_ACCESS_DENIED = 2001;
    }

    /**
     * Each protocol carries an explicit code that getPrintProtocol returns. The codes 0, 1 and 2
     * match the ordinals now, but reordering the constants would change ordinal() and leave these
     * codes as they are.
     */
    public enum PrintProtocol {
        EMAIL(0),
        HTTP(1),
        IPP(2);

        private final int printProtocol;

        PrintProtocol(int printProtocol) {
            this.printProtocol = printProtocol;
        }

        public int getPrintProtocol() {
            return printProtocol;
        }
    }

    /**
     * Each constant's text equals its name, and getPageSize returns that text.
     */
    public enum pageSize {
        A3("A3"),
        A4("A4"),
        A5("A5"),
        B4("B4"),
        B5("B5"),
        Letter("Letter"),
        Legal("Legal"),
        Tabloid("Tabloid");

        private final String printPageSize;

        pageSize(String printPageSize) {
            this.printPageSize = printPageSize;
        }

        public String getPageSize() {
            return printPageSize;
        }

        /**
         * Maps a stored ordinal back by scanning values(), and returns Letter for any index
         * outside 0 to 7. For example, get(1) is A4, while get(8) and get(-1) are Letter. Because
         * the lookup goes by ordinal, inserting or reordering constants changes what previously
         * stored numbers mean.
         */
        public static pageSize get(int ordinal) {
            for (pageSize ps : pageSize.values()) {
                if (ps.ordinal() == ordinal) {
                    return ps;
                }
            }
            return pageSize.Letter;
        }


    }

    /**
     * defines orientation type for rendering
     */
    public enum orientation {
        Portrait("Portrait"),
        Landscape("Landscape");

        private final String printOrientation;

        orientation(String printOrientation) {
            this.printOrientation = printOrientation;
        }

        public String getOrientation() {
            return printOrientation;
        }

        /**
         * Uses the same fallback scheme as pageSize.get: 0 gives Portrait, 1 gives Landscape, and
         * any other value gives Portrait. The loop variable shadows the enum name inside the loop,
         * but the return after the loop refers to the type again.
         */
        public static orientation get(int ordinal) {
            for (orientation orientation : orientation.values()) {
                if (orientation.ordinal() == ordinal)
                    return orientation;
            }
            return orientation.Portrait;
        }


    }

    //IPP Specifications
    public enum IPPOrientation {
        /**
         * The values 3 and 4 are the IPP orientation-requested codes for portrait and landscape,
         * not the 0 and 1 ordinals of orientation above. Converting between the two enums
         * therefore has to match constants, not numbers.
         */
        PORTRAIT(3),
        LANDSCAPE(4);

        private final int ippOrientation;

        IPPOrientation(int ippOrientation) {
            this.ippOrientation = ippOrientation;
        }

        public int getIPPOrientation() {
            return ippOrientation;
        }
    }

    /**
     * The duplex modes are 1, 2 and 4, so each value is a single distinct bit.
     */
    public static final int NO_DUPLEX = 1;
    public static final int DUPLEX_LONG_EDGE = 2;
    public static final int DUPLEX_SHORT_EDGE = 4;
    public static final String NATIVE_PRINT_APP_ICON = "npappicon";


    //MIME - TYPE
    /**
     * MIME type strings of document formats.
     */
    static final class MimeType
    {
        /**
         * The private constructor blocks instantiation. Every field is a static final string
         * literal, so each is a compile-time constant; a non-final or computed value would no
         * longer compile as a case label in ExtensionsUtil's switch.
         */
        private MimeType() {}


        static final String APPLICATION_RTF = "application/rtf";
        static final String HTML = "text/html";
        static final String PLAIN = "text/plain";
        static final String TEXT_RTF = "text/rtf";
        static final String XML = "text/xml";
        static final String CSV = "text/csv";
        static final String EXCEL = "application/vnd.ms-excel";
        static final String WORD = "application/msword";
        static final String WORD_TEMPLATE = "application/vnd.ms-word.template.macroEnabled.12";
        static final String WORD_MACRO = "application/vnd.ms-word.document.macroEnabled.12";
        static final String WORD_XML = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        static final String WORD_XML_TEMPLATE = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
        static final String POWERPOINT = "application/vnd.ms-powerpoint";
        static final String POWERPOINT_MACRO = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
        static final String POWERPOINT_XML = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        static final String OPENDOCUMENT_DRAWING = "application/vnd.oasis.opendocument.graphics";
        static final String OPENDOCUMENT_SPREADSHEET = "application/vnd.oasis.opendocument.spreadsheet";
        static final String OPENDOCUMENT_TEXT = "application/vnd.oasis.opendocument.text";
        static final String OPENDOCUMENT_PRESENTATION = "application/vnd.oasis.opendocument.presentation";
        static final String OPENDOCUMENT_IMAGE = "application/vnd.oasis.opendocument.image";
        static final String PDF = "application/pdf";
        static final String X_PDF = "application/x-pdf";
        /**
         * BMP uses the image/x-ms-bmp spelling, and an exact string match will not accept other
         * spellings of the same type.
         */
        static final String BMP = "image/x-ms-bmp";
        static final String GIF = "image/gif";
        static final String JPEG = "image/jpeg";
        static final String PNG = "image/png";
        static final String TIFF = "image/tiff";
        static final String EXCEL_XML = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        static final String EXCEL_MACRO = "application/vnd.ms-excel.sheet.macroEnabled.12";
        static final String EXCEL_BINARY = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
        static final String POSTSCRIPT = "application/postscript";
    }
}
