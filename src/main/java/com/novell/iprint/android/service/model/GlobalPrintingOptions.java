/*
 * Holds the server-wide default print settings as Gson reads them, using only @Expose fields. When
 * a key is absent, color and duplex stay false, while landscapeMode and copies stay null, so
 * callers can tell an unsent value from a sent false or zero.
 */
package com.novell.iprint.android.service.model;

import com.google.gson.annotations.Expose;

/**
 * Server-wide default print options. The JSON keys are those PrintServer(String, JSONObject)
 * reads: color, duplex, landscapeMode, mediaType, copies.
 */
public class GlobalPrintingOptions {

	@Expose
	private boolean color;

	@Expose
	private boolean duplex;

	/**
	 * Null when the server does not send it; the server's orientation is then left as it is.
	 */
	@Expose
	private Boolean landscapeMode;

	@Expose
	private String mediaType;

	@Expose
	private Integer copies;

	public boolean getColor() {
		return color;
	}

	public boolean getDuplex() {
		return duplex;
	}

	public Boolean getLandscapeMode() {
		return landscapeMode;
	}

	public String getMediaType() {
		return mediaType;
	}

	public Integer getCopies() {
		return copies;
	}
}
