package com.novell.iprint.android.model.printeroptions;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.novell.iprint.android.db.PrinterItemProvider;
import com.novell.iprint.android.db.PrinterOptionsProvider;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.server.PrintServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds the settings user uses to print a document and the file URI, mime type etc for the file that is
 * going to be printed
 *
 */
public class PrinterOptions implements Parcelable {
    private static final String LOG_TAG = PrinterOptions.class.getName();
    private static final String COLOR_JSON_KEY = "color";
    private static final String DUPLEX_JSON_KEY = "duplex";
    private static final String ORIENTATION_JSON_KEY = "orientation";
    private static final String PAPER_SIZE_JSON_KEY = "papersize";
    /**
     * Defaults for the no-arg constructor. They also stand for any column missing from a stored
     * options row: no color, duplex on, portrait, one copy, A4.
     */
    private long printerId = 0;
    private boolean color = false;
    private boolean duplex = true;
    private String orientation = Constants.orientation.Portrait.getOrientation();
    private int copies = 1;
    private int startPage = 0;
    private int endPage = 0;
    private String pageSize = Constants.pageSize.A4.getPageSize();
    // Uri of the file to be printed
    private Uri fileUri = null;
    // File name of the file to be printed
    private String fileName = null;
    // File mime type
    private String mimeType = null;
    private boolean isAcceptCert = false;

    public static final Parcelable.Creator<PrinterOptions> CREATOR = new Parcelable.Creator<PrinterOptions>() {
        public PrinterOptions createFromParcel(Parcel pc) {
            return new PrinterOptions(pc);
        }


        public PrinterOptions[] newArray(int size) {
            return new PrinterOptions[size];
        }
    };

    /**
     * Fields are read in writeToParcel's order. fileUri is not part of the parcel, so an object
     * rebuilt here always has a null fileUri until it is set again.
     */
    private PrinterOptions(Parcel pc) {
        this.printerId = pc.readLong();
        this.color = (pc.readInt() == 1) ? true : false;
        this.duplex = (pc.readInt() == 1) ? true : false;
        this.orientation = pc.readString();
        this.copies = pc.readInt();
        this.pageSize = pc.readString();
        this.startPage = pc.readInt();
        this.endPage = pc.readInt();
        this.fileName = pc.readString();
        this.mimeType = pc.readString();
        this.isAcceptCert = (pc.readInt() == 1) ? true : false;
    }

    public PrinterOptions() {
    }

    /**
     * Constructor which maps to printer's pre-set values
     *
     * @param server
     *            pre configured printer values in this context
     */
    public PrinterOptions(PrintServer server) {
        // Only color, duplex, orientation and page size come from the server presets. printerId
        // stays 0 and copies stays 1.
        this.color = server.isColor();
        this.duplex = server.isDuplex();
        this.orientation = server.getOrientation();
        this.pageSize = server.getPageSize();
    }

    public PrinterOptions(JSONObject json) throws JSONException {
        // getBoolean and getString throw JSONException when a key is absent, so all four keys
        // written by toJSON are required. Every other field keeps its default.
        this.color = json.getBoolean(COLOR_JSON_KEY);
        this.duplex = json.getBoolean(DUPLEX_JSON_KEY);
        this.orientation = json.getString(ORIENTATION_JSON_KEY);
        this.pageSize = json.getString(PAPER_SIZE_JSON_KEY);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor. fileUri and the Uri-less fields set
        // elsewhere are not written beyond what is listed here.
        dest.writeLong(this.printerId);
        dest.writeInt(this.color ? 1 : 0);
        dest.writeInt(this.duplex ? 1 : 0);
        dest.writeString(this.orientation);
        dest.writeInt(this.copies);
        dest.writeString(this.pageSize);
        dest.writeInt(this.startPage);
        dest.writeInt(this.endPage);
        dest.writeString(this.fileName);
        dest.writeString(this.mimeType);
        dest.writeInt((this.isAcceptCert) ? 1 : 0);
    }

    /**
     * Method to get the printer options associated with a printer name
     *
     * @param ctx
     *            context
     * @param name
     *            Printer name
     *
     * @return printer options associated with the printer name
     */
    public static PrinterOptions getPrinterOptions(Context ctx, String name) {
        IPrintLogger.debug(LOG_TAG, "getPrinterOptions called with printer name = " + name);
        PrinterOptions po = null;
        Cursor cursor = null;
        try {
            // The name is bound as a selection argument, so quotes in a printer name need no
            // escaping.
            String selection = "name =?";
            cursor = ctx.getContentResolver().query(PrinterItemProvider.PRINTERS_URI, null, selection,
                    new String[] { name }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // This throws if the printer row has no _id column. The exception is caught below
                // and the method returns null. If several printers share the name, only the first
                // row's id is used.
                int columnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                long printerId = cursor.getLong(columnIndex);
                // A printer that exists but has no options row still yields null.
                po = PrinterOptions.getPrinterOptions(ctx, printerId);
            }
        } catch (Exception e) {
            IPrintLogger.error(LOG_TAG, "getPrinterOptions(): query failed for printer name = " + name, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return po;
    }

    /**
     * Method to get the printer options associated with a printer id
     *
     * @param ctx
     *            context
     * @param id
     *            Printer id
     *
     * @return printer options associated with the printer id
     */
    public static PrinterOptions getPrinterOptions(Context ctx, long id) {
        IPrintLogger.debug(LOG_TAG, "getPrinterOPtions called with printer Id = " + id);
        PrinterOptions po = null;
        Cursor cursor = null;

        // An id of -1 means no printer. The query is skipped and null is returned.
        if (id != -1) {
            try {
                // The id is a long, so concatenating it into the selection cannot inject text.
                cursor = ctx.getContentResolver().query(PrinterOptionsProvider.PRINTER_OPTIONS_URI, null,
                        "printer_id = " + id, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // An object is only created when a row exists. Null therefore means no saved
                    // options, not default options.
                    po = new PrinterOptions();
                    po.setPrinterId(id);

                    int index = -1;
                    cursor.moveToFirst();

                    // Each column is optional and a missing one keeps the default. Only the value
                    // 1 maps to true. The page range and the file fields are never read from this
                    // row and stay at their defaults.
                    index = cursor.getColumnIndex("color");
                    if (index != -1) po.setColor((cursor.getInt(index) == 1) ? true : false);

                    index = cursor.getColumnIndex("copies");
                    if (index != -1) po.setCopies(cursor.getInt(index));

                    index = cursor.getColumnIndex("duplex");
                    if (index != -1) po.setDuplex((cursor.getInt(index) == 1) ? true : false);

                    index = cursor.getColumnIndex("orientation");
                    if (index != -1) po.setOrientation(cursor.getString(index));

                    index = cursor.getColumnIndex("pageSize");
                    if (index != -1) po.setPageSize(cursor.getString(index));
                }
            } catch (Exception e) {
                IPrintLogger.error(LOG_TAG, "getPrinterOptions(): query failed for id " + id, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return po;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the printerId
     */
    public long getPrinterId() {
        return printerId;
    }

    /**
     * @param printerId
     *            the printerId to set
     */
    public void setPrinterId(long printerId) {
        this.printerId = printerId;
    }

    /**
     * @return the color
     */
    public boolean isColor() {
        return color;
    }

    /**
     * @param color
     *            the color to set
     */
    public void setColor(boolean color) {
        this.color = color;
    }

    /**
     * @return the duplex
     */
    public boolean isDuplex() {
        return duplex;
    }

    /**
     * @param duplex
     *            the duplex to set
     */
    public void setDuplex(boolean duplex) {
        this.duplex = duplex;
    }

    /**
     * @return the orientation
     */
    public String getOrientation() {
        return orientation;
    }

    /**
     * @param orientation
     *            the orientation to set
     */
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /**
     * @return the copies
     */
    public int getCopies() {
        return copies;
    }

    /**
     * @param copies
     *            the copies to set
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * @return the startPage
     */
    public int getStartPage() {
        return startPage;
    }

    /**
     * @param startPage
     *            the startPage to set
     */
    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    /**
     * @return the endPage
     */
    public int getEndPage() {
        return endPage;
    }

    /**
     * @param endPage
     *            the endPage to set
     */
    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    /**
     * @return the pageSize
     */
    public String getPageSize() {
        return pageSize;
    }

    /**
     * @param pageSize
     *            the pageSize to set
     */
    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * @return the fileUri
     */
    public Uri getFileUri() {
        return fileUri;
    }

    /**
     * @param fileUri
     *            the fileUri to set
     */
    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName
     *            the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @param mimeType
     *            the mimeType to set
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Sets whether certificate is accepted or not
     *
     * @param isCertAccepted
     *            true if first time certificate is accepted by user. False if falls back.
     */
    public void setAcceptCert(boolean isCertAccepted) {
        this.isAcceptCert = isCertAccepted;
    }

    /**
     * @return true if ssl certificate is accepted, false if falls back to failure
     */
    public boolean isCertAccepted() {
        return isAcceptCert;
    }

    /**
     * Holds only the four settings the JSON constructor reads back. The object is created before
     * any put, so an exception returns a partly filled object rather than null. org.json drops a
     * key whose value is null, so a null orientation or page size leaves that key out and the JSON
     * constructor would then throw.
     */
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(COLOR_JSON_KEY, this.color);
            json.put(DUPLEX_JSON_KEY, this.duplex);
            json.put(ORIENTATION_JSON_KEY, this.orientation);
            json.put(PAPER_SIZE_JSON_KEY, this.pageSize);
        } catch (JSONException e) {
            IPrintLogger.warn(LOG_TAG, "Caught JSON exception in toJSON ", e);
        }
        return json;
    }
}
