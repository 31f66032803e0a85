package com.novell.iprint.android.ipp.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This Enumeration class identifies various states of a job
 */
@Retention(RetentionPolicy.SOURCE)
public @interface IPPJobState {
    /**
     * Negative, so it cannot clash with any of the IPP job-state codes below, which are all zero
     * or greater.
     */
    public static final int STAY_JOB = -2;
    /**
     * An unset int job state reads as 0, which lands here.
     */
    public static final int UNKNOWN = 0; /* IPP 'unknown' */
    public static final int PENDING = 3; /* IPP 'pending' */
    public static final int PENDING_HELD = 4; /* IPP 'pending-held' */
    public static final int PROCESSING = 5; /* IPP 'processing' */
    public static final int PROCESSING_STOPPED = 6; /* IPP 'processing-stopped' */
    public static final int CANCELED = 7; /* IPP 'canceled' */
    public static final int ABORTED = 8; /* IPP 'aborted' */
    public static final int COMPLETED = 9; /* IPP 'completed' */
}
