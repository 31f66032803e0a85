package com.novell.iprint.android.model.job;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.novell.iprint.android.db.PrintJobProvider;
import com.novell.iprint.android.log.IPrintLogger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Defines the job id given by the user and other related information required to save in database
 *
 */
public class PrintJob implements Parcelable {
    private static final String LOG_TAG = PrintJob.class.getName();

    /**
     * Creator used by Parcel unmarshalling. It always goes through the private Parcel constructor,
     * so that constructor's read order must track writeToParcel.
     */
    public static final Parcelable.Creator<PrintJob> CREATOR = new Parcelable.Creator<PrintJob>() {
        public PrintJob createFromParcel(Parcel pc) {
            return new PrintJob(pc);
        }


        public PrintJob[] newArray(int size) {
            return new PrintJob[size];
        }
    };

    /**
     * These defaults stay in place whenever a cursor lacks a column. A value of -1 in the id
     * fields means it was never set.
     */
    private String jobName = "";
    private int jobIdInServer = -1;
    private long jobSubmittedTime = 0;
    private String jobMimeType = "";
    private int printerId = -1;
    private long printFileSize = 0;
    private int id = -1;
    private int jobState = 0;
    private String jobStateMessage = "";
    private boolean androidNativePrintJob = false;

    public PrintJob() {
    }

    /**
     * Reads the row the cursor is already positioned on, so the caller must move the cursor first.
     * Every column is optional: a missing one leaves the field at its default, so a cursor holding
     * only some of these columns still works.
     */
    public PrintJob(final Cursor c) {
        int index = c.getColumnIndex("_id");
        if (index != -1) setId(c.getInt(index));

        index = c.getColumnIndex("jobname");
        if (index != -1) setJobName(c.getString(index));

        index = c.getColumnIndex("job_submitted_time");
        if (index != -1) setJobSubmittedTime(c.getLong(index));

        index = c.getColumnIndex("serverjob_id");
        if (index != -1) setJobIdInServer(c.getInt(index));

        index = c.getColumnIndex("job_mime_type");
        if (index != -1) setJobMimeType(c.getString(index));

        index = c.getColumnIndex("print_file_size");
        if (index != -1) setPrintFileSize(c.getLong(index));

        index = c.getColumnIndex("printer_id");
        if (index != -1) setPrinterId(c.getInt(index));

        index = c.getColumnIndex("job_state");
        if (index != -1) setJobState(c.getInt(index));

        index = c.getColumnIndex("job_state_message");
        if (index != -1) setJobStateMessage(c.getString(index));

        index = c.getColumnIndex("android_native_print_job");
        // The flag is stored as an integer. Only 1 maps to true; 0 or any other value maps to
        // false.
        if (index != -1) setAndroidNativePrintJob((c.getInt(index) == 1) ? true : false);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, with id last in both. A
     * new field has to be added at the same position in both methods.
     */
    private PrintJob(Parcel pc) {
        this.jobName = pc.readString();
        this.jobIdInServer = pc.readInt();
        this.jobSubmittedTime = pc.readLong();
        this.jobMimeType = pc.readString();
        this.printerId = pc.readInt();
        this.printFileSize = pc.readLong();
        this.jobState = pc.readInt();
        this.jobStateMessage = pc.readString();
        this.androidNativePrintJob = (pc.readInt() == 1) ? true : false;
        this.id = pc.readInt();
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public int getJobIdInServer() {
        return jobIdInServer;
    }

    public void setJobIdInServer(int jobIdInServer) {
        this.jobIdInServer = jobIdInServer;
    }

    public long getJobSubmittedTime() {
        return jobSubmittedTime;
    }

    public void setJobSubmittedTime(long currentTime) {
        this.jobSubmittedTime = currentTime;
    }

    /**
     * @return the jobMimeType
     */
    public String getJobMimeType() {
        return jobMimeType;
    }

    /**
     * @param jobMimeType
     *            the jobMimeType to set
     */
    public void setJobMimeType(String jobMimeType) {
        this.jobMimeType = jobMimeType;
    }

    /**
     * The Id of the printer to which the job is directed.
     *
     * @return the printerId
     */
    public int getPrinterId() {
        return printerId;
    }

    /**
     * Sets the ID of the printer to which the job is directed.
     *
     * @param printerId
     *            the printerId to set
     */
    public void setPrinterId(int printerId) {
        this.printerId = printerId;
    }

    /**
     * @return size of the file being printed
     */
    public long getPrintFileSize() {
        return printFileSize;
    }

    /**
     * For the purpose of informing the total accumulated job size to printer if needed
     *
     * @param printFileSize
     *            size of the file being printed
     */
    public void setPrintFileSize(long printFileSize) {
        this.printFileSize = printFileSize;
    }

    /**
     * JOB Id in iPrint application. This is not the ID given by the server.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * ID of the job which is in iPrint application. This is not the one given by server
     *
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * state of the print job. Whether it is submitted successfully, failed or pending
     *
     * @return the jobState
     */
    public int getJobState() {
        return jobState;
    }

    /**
     * Sets the state of the print job.
     *
     * @param jobState
     *            state of the job
     */
    public void setJobState(int jobState) {
        this.jobState = jobState;
    }

    /**
     * Returns the message related to the job. Say, if job submission failed, whether it is because of network failure
     * or certificate failure etc
     *
     * @return the jobStateMessage
     */
    public String getJobStateMessage() {
        return jobStateMessage;
    }

    /**
     * Sets the message related to the job. Say, if job submission failed, whether it is because of network failure or
     * certificate failure etc
     *
     * @param jobStateMessage
     *            the jobStateMessage to set
     */
    public void setJobStateMessage(String jobStateMessage) {
        this.jobStateMessage = jobStateMessage;
    }

    public boolean isAndroidNativePrintJob() {
        return androidNativePrintJob;
    }

    public void setAndroidNativePrintJob(boolean androidNativePrintJob) {
        this.androidNativePrintJob = androidNativePrintJob;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.jobName);
        dest.writeInt(this.jobIdInServer);
        dest.writeLong(this.jobSubmittedTime);
        dest.writeString(this.jobMimeType);
        dest.writeInt(this.printerId);
        dest.writeLong(this.printFileSize);
        dest.writeInt(this.jobState);
        dest.writeString(this.jobStateMessage);
        // The boolean is sent as 1 or 0, matching the == 1 test on the reading side.
        dest.writeInt((this.androidNativePrintJob) ? 1 : 0);
        dest.writeInt(this.id);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This method returns the job present in iPrint application database for a corresponding ID
     *
     * @param ctx
     *            context
     * @param id
     *            ID of the job whose info to get
     *
     * @return print job object which corresponds to the ID. In case the query to get job fails, null is returned.
     */
    public static PrintJob getPrintJobById(final Context ctx, final int id) {
        IPrintLogger.debug(LOG_TAG, "getPrintJobById called for id = "+ id);
        Cursor cursor = null;
        PrintJob job = null;
        // Exceptions from the query are logged and swallowed, so the caller only ever sees null
        // for a failure.
        try {
            ContentResolver cr = ctx.getContentResolver();
            cursor = cr.query(ContentUris.withAppendedId(PrintJobProvider.JOBS_URI, id), null, null, null, null);
            // A null cursor or zero rows also gives null. If several rows come back, only the
            // first is used.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                job = new PrintJob(cursor);
            }
        } catch (Exception e) {
            IPrintLogger.debug(LOG_TAG, "getPrintJobById - Caught exception", e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return job;
    }

    /**
     * Method that gives list of active jobs
     *
     * @param context
     *            context
     *
     * @return array list of jobs in states 3, 4 or 5, or null if there are none or the query fails
     */

    public synchronized static ArrayList<PrintJob> getActiveJobsInPrintServer(final Context context) {
        // Synchronized on PrintJob.class, so concurrent calls to this method run one at a time.
        // When no job is in state 3, 4 or 5, it returns null rather than an empty list, so callers
        // must check for null.
        PrintJob[] printJobs = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PrintJobProvider.JOBS_URI, null,
                    "job_state IN (3, 4, 5)", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The array is sized from getCount and the loop fills exactly one slot per row.
                // For example, 3 matching rows give indexes 0, 1 and 2.
                printJobs = new PrintJob[cursor.getCount()];

                int i = 0;
                while (!cursor.isAfterLast()) {
                    printJobs[i] = new PrintJob(cursor);
                    i++;
                    cursor.moveToNext();
                }

            }
        } catch (Exception e) {
            // Results read before a failure are dropped, so the caller never gets a partly filled
            // array with null slots.
            printJobs = null;
            IPrintLogger.error(LOG_TAG, "GetActiveJobs - Caught exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (printJobs != null) {
            // The result is copied into an ArrayList so the caller can add or remove items. A bare
            // Arrays.asList list is fixed-size.
            return new ArrayList<PrintJob>(Arrays.asList(printJobs));
        }

        return null;
    }
}
