/*
 * Carries the numeric server code Gson reads from a walk-up job response; the code stays 0 when
 * the body has no serverCode key.
 */
package com.novell.iprint.android.service.model;

import com.google.gson.annotations.Expose;

/**
 * Result of a walk-up job operation. serverCode 5700 means released; on HTTP 500 the error body
 * carries 5702 (job not found), 5703 (printer down) or 2001 (access denied).
 */
public class OperationStatus {

	@Expose
	private int serverCode;

	public int getServerCode() {
		return serverCode;
	}
}
