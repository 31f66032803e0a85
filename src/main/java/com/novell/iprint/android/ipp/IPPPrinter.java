/*
 * Asks one printer for its state, its state reasons and whether it accepts jobs, using an IPP
 * Get-Printer-Attributes request. GetPrinterStatus builds the request, sends it over the IPPHttp
 * made in the constructor, parses the reply, stores the three values in fields and then
 * disconnects. The getters only report what the last successful call stored, so GetPrinterStatus
 * must run before their values mean anything. Each shorter constructor delegates to the
 * five-argument one and passes null for every argument it omits.
 */
package com.novell.iprint.android.ipp;

import com.novell.iprint.android.callback.StreamProgressCallback;
import com.novell.iprint.android.ipp.exception.IPPException;
import com.novell.iprint.android.log.IPrintLogger;

import java.io.IOException;

public class IPPPrinter extends IPP {

    private static final String LOG_TAG = "IPPPrinter";
    private final IPPUri printerUri;
    private final IPPHttp httpRef;
    /**
     * The fields start as 0, false and null. A status query overwrites a field only when its
     * attribute appears in the reply, so absent attributes keep earlier values.
     */
    private int printerState = 0;
    private boolean printerAcceptingJobs = false;
    private String printerStateReasons = null;
    private String userName;
    private String proxyAddress;

    public IPPPrinter(IPPUri pUri, String userName, String pin,
                      StreamProgressCallback progressCB,
                      String proxyAddress) {
        printerUri = pUri;
        this.userName = userName;
        this.proxyAddress = proxyAddress;
        // Uses the IPPHttp constructor without a file size, since this class only sends simple
        // requests with no document.
        httpRef = new IPPHttp(pUri, userName, pin, progressCB, proxyAddress);

    } // constructor

    public IPPPrinter(IPPUri pUri) {
        this(pUri, null, null, null, null);
    }

    public IPPPrinter(IPPUri pUri, String proxyAddress) {
        this(pUri, null, null, null, proxyAddress);
    }

    public IPPPrinter(IPPUri pUri, String userName, StreamProgressCallback callback) {
        this(pUri, userName, null, callback, null);
    }

    public IPPPrinter(IPPUri pUri, String userName, String pin, String proxyAddress) {
        this(pUri, userName, pin, null, proxyAddress);
    }

    public int getPrinterState() {
        return printerState;
    }

    /**
     * The setters let callers overwrite stored values; the next GetPrinterStatus replaces any
     * field whose attribute comes back.
     */
    public void setPrinterState(int printerState) {
        this.printerState = printerState;
    }

    public String getPrinterStateReasons() {
        return printerStateReasons;
    }

    public void setPrinterStateReasons(String printerStateReasons) {
        this.printerStateReasons = printerStateReasons;
    }

    public boolean isPrinterAcceptingJobs() {
        return printerAcceptingJobs;
    }

    public void setPrinterAcceptingJobs(boolean printerAcceptingJobs) {
        this.printerAcceptingJobs = printerAcceptingJobs;
    }

    /**
     * Requests three printer attributes and updates the fields from the reply. If sending or
     * parsing throws, the exception propagates before any field is touched.
     */
    public void GetPrinterStatus() throws IPPException, IOException {
        IPrintLogger.debug(LOG_TAG, "GetPrinterStatus called");
        IPPAttributeSet response = new IPPAttributeSet();
        String[] reqAttrList = {"printer-state", "printer-state-reasons", "printer-is-accepting-jobs"};
        IPPRequest request = new IPPRequest(); // Operation Request
        IPPError.printDebugString("======== OPERATION_GET_PRT_ATTRS ========");
        request.addShort((short) IPP_VERSION_1_0);
        request.addShort((short) OPERATION_GET_PRT_ATTRS);  // Get-Printer-Attributes
        request.addInt(this.getTransactionId()); // gets unique ID for the transaction
        request.addByte((byte) DELIMITER_OPERATION_ATTR_TAG);    // Operation attributes group

        request.addStringAttribute((byte) CHARACTERSTRING_CHARSET, "attributes-charset", "utf-8");
        request.addStringAttribute((byte) CHARACTERSTRING_NATURAL_LANG, "attributes-natural-language", "en-us");
        request.addStringAttribute((byte) CHARACTERSTRING_URI, "printer-uri", printerUri.getIppUri());

        if (this.userName != null && this.userName.length() > 0) {
            request.addStringAttribute((byte) CHARACTERSTRING_NAME_NO_LANG, "requesting-user-name", this.userName);
        }

        request.addStringAttribute((byte) CHARACTERSTRING_KEYWORD, "requested-attributes", reqAttrList[0]);
        // Indices 1 and 2 are appended as further values of the same requested-attributes
        // attribute, so all three names travel in one attribute.
        for (int i = 1; i < 3; i++) {
            request.addAdditionalStringValue((byte) CHARACTERSTRING_KEYWORD, reqAttrList[i]);
        }
        request.addByte((byte) DELIMITER_END_OF_ATTR_TAG); // End of attributes
        httpRef.sendSimpleRequest(MIME_TYPE_IPP, request);

        try {
            response.readAttributes(httpRef);
        } catch (IPPException ex) {
            IPrintLogger.debug(LOG_TAG, "IPPJob.getPrinterState - readAttributes FAILED");
            throw ex;
        }
        for (int i = 0; i < response.attrGroupPtr.size(); ++i) {
            IPPAttribute a = response.attrGroupPtr.get(i).findAttributeInGroup("printer-state");
            if (a != null) {
                printerState = ((Integer) a.next().value);
                IPrintLogger.debug(LOG_TAG, "GetPrinterStatus - Printer state = " + printerState);
            }
            a = response.attrGroupPtr.get(i).findAttributeInGroup("printer-state-reasons");
            if (a != null) {
                // Only the value from one next() call is kept, so a reply listing several reasons
                // stores just that one.
                printerStateReasons = ((String) a.next().value);
                IPrintLogger.debug(LOG_TAG, "GetPrinterStatus - Printer state reasons= " + printerStateReasons);
            }
            a = response.attrGroupPtr.get(i).findAttributeInGroup("printer-is-accepting-jobs");
            if (a != null) {
                // The boolean arrives as a Byte, and any nonzero byte counts as accepting; e.g.
                // 0x01 gives true and 0x00 gives false.
                byte val = ((Byte) a.next().value);
                IPrintLogger.debug(LOG_TAG, "GetPrinterStatus - Printer Accepting jobs = " + val);
                printerAcceptingJobs = (val != 0x00);
            }
        }

        httpRef.disconnect();
    }
} // class IPPPrinter
