/*
 * Integer result codes for one print job submission attempt; the annotation type marks ints and
 * Integers carrying them, and its source retention keeps it out of compiled classes.
 */
package com.novell.iprint.android.service.nativeprint.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface IPrintNativeJobSubmissionResultCode {

	public static final int IPP_JOB_SUBMISSION_SUCCESS = 0;
	public static final int IPP_JOB_SUBMISSION_UNAUTHORIZED = 1;
	public static final int IPP_JOB_SUBMISSION_INVALID_CREDENTIALS = 2;
	public static final int IPP_JOB_SUBMISSION_ERROR = 3;
}
