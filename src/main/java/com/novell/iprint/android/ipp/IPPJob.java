/*
 * Builds and sends IPP job operations to one printer URI: submitting a document, querying a job's
 * state and cancelling a job. Each public operation builds an IPPRequest in a fixed order:
 * version, operation code, transaction id, operation group, an optional job group, then the end
 * tag. It sends the request through the single IPPHttp made in the constructor, parses the reply
 * into an IPPAttributeSet, then disconnects. The user name from the constructor goes out with
 * every operation when it is non-empty. The file size is kept so submitJob can tell when the
 * upload is complete for the progress callback.
 */
package com.novell.iprint.android.ipp;

import com.novell.iprint.android.callback.StreamProgressCallback;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.ipp.exception.IPPException;
import com.novell.iprint.android.ipp.model.IPPJobAttributes;
import com.novell.iprint.android.log.IPrintLogger;

import java.io.IOException;
import java.io.InputStream;

public class IPPJob extends IPP {
    private final IPPUri printerUri;
    private final IPPHttp httpRef;
    /**
     * Set only after a submitJob reply is read without an exception; it stays 0 until then and is
     * what getJobBytesTransferred returns.
     */
    private long jobBytesTransferred = 0;
    private StreamProgressCallback progressCB;
    private String userName;
    /**
     * Expected byte count of the document; submitJob compares it with the uploaded total to decide
     * whether to call onFinished.
     */
    private long fileSize;
    private String proxyAddress;
    private static final String LOG_TAG = IPPJob.class.getName();

    public IPPJob(IPPUri pUri, String userName, String pin,
                  StreamProgressCallback progressCB,
                  long size,
                  String proxy) {
        printerUri = pUri;
        this.progressCB = progressCB;
        this.userName = userName;
        fileSize = size;
        proxyAddress = proxy;
        // One connection object is shared by every operation of this instance and receives the
        // same credentials, callback, size and proxy given here.
        httpRef = new IPPHttp(pUri, userName, pin, this.progressCB, size, proxy);
    }


    /**
     * Convenience form: duplex true becomes sides 2 (two-sided-long-edge) and false becomes sides
     * 1 (one-sided), so short-edge printing cannot be reached through this overload.
     */
    public int submitJob(InputStream file, String jobName, String mimeType,
                         int copies, boolean duplex, String pageOrientation,
                         int firstPage, int lastPage, String media, boolean isColor) throws IPPException, IOException {
        return submitJob(file, jobName, mimeType, copies, (duplex) ? 2 : 1,
                pageOrientation, firstPage, lastPage, media, isColor);
    }

    /**
     * Sends a Print-Job request followed by the document stream and returns the job-id from the
     * reply, or -1 when no attribute group in the reply carries job-id; IPP and transport failures
     * propagate as exceptions.
     */
    public int submitJob(InputStream file, String jobName, String mimeType,
                         int copies, int sides, String pageOrientation,
                         int firstPage, int lastPage, String media, boolean isColor) throws IPPException, IOException {

        IPPAttribute a = null;
        IPPAttributeSet response = new IPPAttributeSet();
        IPPRequest request = new IPPRequest(); // Operation Request

        IPPError.printDebugString("======== OPERATION_SUBMIT_JOB ========");

        request.addShort((short) IPP_VERSION_1_1); // IPP version 1.1
        request.addShort((short) OPERATION_PRINTJOB);   // Print-Job
        request.addInt(this.getTransactionId()); // gets unique ID for the transaction

        // Opens the operation group; IPP expects attributes-charset and then
        // attributes-natural-language as its first two entries, which is why they follow
        // immediately and in this order.
        request.addByte((byte) DELIMITER_OPERATION_ATTR_TAG);    // Operation attributes group

        // Add the request attributes
        request.addStringAttribute((byte) CHARACTERSTRING_CHARSET, "attributes-charset", "utf-8");
        request.addStringAttribute((byte) CHARACTERSTRING_NATURAL_LANG, "attributes-natural-language", "en-us");
        request.addStringAttribute((byte) CHARACTERSTRING_URI, "printer-uri", printerUri.getIppUri());
        request.addStringAttribute((byte) CHARACTERSTRING_MIMEMEDIATYPE, "document-format", mimeType);
        // A null or empty user name leaves out requesting-user-name entirely rather than sending
        // an empty value.
        if (this.userName != null && this.userName.length() > 0) {
            request.addStringAttribute((byte) CHARACTERSTRING_NAME_NO_LANG, "requesting-user-name", this.userName);
        }
        // The same name fills both job-name and document-name; a null name sends neither.
        if (jobName != null) {
            request.addStringAttribute((byte) CHARACTERSTRING_NAME_NO_LANG, "job-name", jobName);
            request.addStringAttribute((byte) CHARACTERSTRING_NAME_NO_LANG, "document-name", jobName);
        }

        // Everything after this tag, up to the end tag, is sent as a job template attribute rather
        // than an operation attribute.
        request.addByte((byte) DELIMITER_JOB_ATTR_TAG); // Job attributes group
        request.addIntegerAttribute((byte) INTEGER_INTEGER, "copies", copies);
        // Only the values 1, 2 and 4 produce a sides attribute; any other value, such as 0 or 3,
        // sends none.
        if (sides == 2) {
            request.addStringAttribute((byte) CHARACTERSTRING_KEYWORD, "sides", "two-sided-long-edge");
        } else if (sides == 1) {
            request.addStringAttribute((byte) CHARACTERSTRING_KEYWORD, "sides", "one-sided");
        } else if (sides == 4) {
            request.addStringAttribute((byte) CHARACTERSTRING_KEYWORD, "sides", "two-sided-short-edge");
        }
        // Only an exact match with the Portrait string selects portrait; any other non-null string
        // sends landscape, and null sends no orientation at all.
        if (pageOrientation != null) {
            if (pageOrientation.equals(Constants.orientation.Portrait.getOrientation()))
                request.addIntegerAttribute((byte) INTEGER_ENUM, "orientation-requested", Constants.IPPOrientation.PORTRAIT.getIPPOrientation());
            else
                request.addIntegerAttribute((byte) INTEGER_ENUM, "orientation-requested", Constants.IPPOrientation.LANDSCAPE.getIPPOrientation());
        }

        // First and last page both 0 mean no range. Otherwise both bounds go as one 8-byte
        // rangeOfInteger, e.g. pages 2 to 5 encode as 00 00 00 02 00 00 00 05.
        if (firstPage != 0 || lastPage != 0) {
            request.addOctetAttribute((byte) OCTETSTRING_RANGEOFINTEGER, "page-ranges", new IPPRange(firstPage, lastPage).getBytes(), (short) 8);
        }
        // getMediaType only maps the size names it lists, compared case-insensitively.
        request.addStringAttribute((byte) CHARACTERSTRING_KEYWORD, "media", getMediaType(media));
        request.addIntegerAttribute((byte) INTEGER_BOOLEAN, "color", isColor);
        request.addByte((byte) DELIMITER_END_OF_ATTR_TAG); // End of attributes

        // The IPP request and the document stream are sent together; upload progress reaches the
        // caller through the callback handed to IPPHttp.
        httpRef.sendDataRequest(MIME_TYPE_IPP, request, file);

        IPPError.printDebugString("Ready to get results back... ");

        try {
            response.readAttributes(httpRef);

            // onFinished fires only when the uploaded total equals the constructor's size exactly
            // and a callback was given; e.g. with 1000 bytes expected and 900 uploaded, no call is
            // made.
            if (httpRef.getTotalBytesUploaded() == this.fileSize) {
                if (this.progressCB != null) { // all bytes have been uploaded
                    this.progressCB.onFinished();
                }
            }

            jobBytesTransferred = httpRef.getTotalBytesUploaded();
        } catch (IPPException ex) {

            IPPError.printDebugString("IPPJob.submitJob - readAttributes FAILED");
            throw ex;
        }

        // Every attribute group is scanned, so if more than one group holds job-id, the last one
        // found is returned.
        int jobID = -1;
        for (int i = 0; i < response.attrGroupPtr.size(); ++i) {
            a = response.attrGroupPtr.get(i).findAttributeInGroup("job-id");
            if (a != null) {
                // Only the value from a single next() call is used, and it must be an Integer; any
                // other type throws ClassCastException.
                jobID = (Integer) a.next().value;
                System.out.println("JOB ID : " + jobID);
            }

            a = response.attrGroupPtr.get(i).findAttributeInGroup("job-uri");
            if (a != null) {
                System.out.println("JOB uri : " + a.next().value.toString());
            }
        }

        IPPError.printDebugString("Disconnecting");
        // Reached only after the reply has been parsed; exceptions thrown above propagate without
        // reaching this call.
        httpRef.disconnect();

        return jobID;
    }

    /**
     * Maps a size name to an IPP media keyword regardless of case, e.g. "a4" gives iso-a4-white.
     * Any other name gives null. A null media throws NullPointerException at the first comparison.
     */
    private String getMediaType(String media) {
        if (media.equalsIgnoreCase("A1")) {
            return "iso-a1-white";
        } else if (media.equalsIgnoreCase("A2")) {
            return "iso-a2-white";
        } else if (media.equalsIgnoreCase("A3")) {
            return "iso-a3-white";
        } else if (media.equalsIgnoreCase("A4")) {
            return "iso-a4-white";
        } else if (media.equalsIgnoreCase("A5")) {
            return "iso-a5-white";
        } else if (media.equalsIgnoreCase("B1")) {
            return "iso-b1-white";
        } else if (media.equalsIgnoreCase("B2")) {
            return "iso-b2-white";
        } else if (media.equalsIgnoreCase("B3")) {
            return "iso-b3-white";
        } else if (media.equalsIgnoreCase("B4")) {
            return "iso-b4-white";
        } else if (media.equalsIgnoreCase("B5")) {
            return "iso-b5-white";
        } else if (media.equalsIgnoreCase("Legal")) {
            return "na-legal-white";
        } else if (media.equalsIgnoreCase("Letter")) {
            return "na-letter-white";
        } else if (media.equalsIgnoreCase("Tabloid")) {
            return "tabloid";
        }
        return null;
    }

    /**
     * Sends Get-Job-Attributes for jobID and copies job-state, job-state-message and, if present,
     * job-k-octets into a new IPPJobAttributes. Setters run only for attributes that are found, so
     * missing ones keep the object's defaults.
     */
    public IPPJobAttributes getJobStatus(int jobID) throws IPPException, IOException {
        IPrintLogger.debug(LOG_TAG, "getJobStatus called");
        IPPAttributeSet response = new IPPAttributeSet();
        IPPJobAttributes reqAttrs = new IPPJobAttributes();
        String[] reqAttrList = {"job-state", "job-state-message"};
        IPPRequest request = new IPPRequest(); // Operation Request
        IPPError.printDebugString("======== OPERATION_GET_JOB_ATTRS ========");
        // This request is labelled IPP 1.0, unlike the 1.1 used for Print-Job.
        request.addShort((short) IPP_VERSION_1_0);
        request.addShort((short) OPERATION_GET_JOB_ATTRS);   // Get-Job-Attributes
        request.addInt(this.getTransactionId()); // gets unique ID for the transaction
        request.addByte((byte) DELIMITER_OPERATION_ATTR_TAG);    // Operation attributes group
        // Add the request attributes
        request.addStringAttribute((byte) CHARACTERSTRING_CHARSET, "attributes-charset", "utf-8");
        request.addStringAttribute((byte) CHARACTERSTRING_NATURAL_LANG, "attributes-natural-language", "en-us");
        request.addStringAttribute((byte) CHARACTERSTRING_URI, "printer-uri", printerUri.getIppUri());

        request.addIntegerAttribute((byte) INTEGER_INTEGER, "job-id", jobID);

        if (this.userName != null && this.userName.length() > 0) {
            request.addStringAttribute((byte) CHARACTERSTRING_NAME_NO_LANG, "requesting-user-name", this.userName);
        }

        // requested-attributes is one multi-valued attribute: the first keyword starts it and
        // addAdditionalStringValue appends the second as another value of the same attribute.
        request.addStringAttribute((byte) CHARACTERSTRING_KEYWORD, "requested-attributes", reqAttrList[0]);
        request.addAdditionalStringValue((byte) CHARACTERSTRING_KEYWORD, reqAttrList[1]);

        request.addByte((byte) DELIMITER_END_OF_ATTR_TAG); // End of attributes
        httpRef.sendSimpleRequest(MIME_TYPE_IPP, request);
        try {
            response.readAttributes(httpRef);
        } catch (IPPException ex) {
            IPPError.printDebugString("IPPJob.getJobStatus - readAttributes FAILED");
            throw ex;
        }
        for (int i = 0; i < response.attrGroupPtr.size(); ++i) {
            IPPAttribute a = response.attrGroupPtr.get(i).findAttributeInGroup("job-state");
            if (a != null) {
                int jobState = ((Integer) a.next().value);
                // The raw state passes through getJobState, which keeps the codes it knows and
                // turns all others into 0.
                reqAttrs.setIppJobState(getJobState(jobState));
                IPrintLogger.debug(LOG_TAG, "Job Attributes - Job state = " + jobState);
            }
            a = response.attrGroupPtr.get(i).findAttributeInGroup("job-state-message");
            if (a != null) {
                reqAttrs.setIppJobStateMessage((String) a.next().value);
                IPrintLogger.debug(LOG_TAG, "Job Attributes - Job state message= " + reqAttrs.getIppJobStateMessage());
            }
            // job-k-octets is read whenever the printer returns it, even though it is not in the
            // requested list.
            a = response.attrGroupPtr.get(i).findAttributeInGroup("job-k-octets");
            if (a != null) {
                reqAttrs.setIppJobSize((Integer) a.next().value);
                IPrintLogger.debug(LOG_TAG, "Job Attributes - Job k octets = " + reqAttrs.getIppJobSize());
            }
        }
        httpRef.disconnect();
        return reqAttrs;
    }

    /**
     * Sends Cancel-Job for jobID. The reply is parsed but its contents are not inspected, so the
     * caller only learns of failure through an IPPException or IOException.
     */
    public void cancelJob(int jobID) throws IPPException, IOException {
        IPrintLogger.debug(LOG_TAG, "cancelJob called");
        IPPAttributeSet response = new IPPAttributeSet();
        IPPRequest request = new IPPRequest(); // Operation Request
        IPPError.printDebugString("======== OPERATION_CANCEL_JOB_ATTRS ========");
        request.addShort((short) IPP_VERSION_1_0);
        request.addShort((short) OPERATION_CANCELJOB);   // Cancel-Job
        request.addInt(this.getTransactionId()); // gets unique ID for the transaction
        request.addByte((byte) DELIMITER_OPERATION_ATTR_TAG);    // Operation attributes group

        // Add the request attributes
        request.addStringAttribute((byte) CHARACTERSTRING_CHARSET, "attributes-charset", "utf-8");
        request.addStringAttribute((byte) CHARACTERSTRING_NATURAL_LANG, "attributes-natural-language", "en-us");
        request.addStringAttribute((byte) CHARACTERSTRING_URI, "printer-uri", printerUri.getIppUri());

        request.addIntegerAttribute((byte) INTEGER_INTEGER, "job-id", jobID);

        if (this.userName != null && this.userName.length() > 0) {
            request.addStringAttribute((byte) CHARACTERSTRING_NAME_NO_LANG, "requesting-user-name", this.userName);
        }

        request.addByte((byte) DELIMITER_END_OF_ATTR_TAG); // End of attributes
        httpRef.sendSimpleRequest(MIME_TYPE_IPP, request);

        IPPError.printDebugString("Ready to get results back... ");

        try {
            response.readAttributes(httpRef);
        } catch (IPPException ex) {
            IPPError.printDebugString("IPPJob.CancelJob - readAttributes FAILED");
            throw ex;
        }
        httpRef.disconnect();
    }

    /**
     * Bytes uploaded by the last submitJob on this instance whose reply was read without error, or
     * 0 before any.
     */
    public long getJobBytesTransferred() {
        return jobBytesTransferred;
    }

    /**
     * Passes 3 through 9 and -2 through unchanged and turns any other value into 0; e.g. 5 stays
     * 5, while 1 or 12 become 0.
     */
    private int getJobState(int value) {
        int state;
        switch (value) {
            case 3:
                state = 3;
                break;
            case 4:
                state = 4;
                break;
            case 5:
                state = 5;
                break;
            case 6:
                state = 6;
                break;
            case 7:
                state = 7;
                break;
            case 8:
                state = 8;
                break;
            case 9:
                state = 9;
                break;
            case -2:
                state = -2;
                break;
            default:
                state = 0;
        }

        return state;
    }
} // class IPPJob
