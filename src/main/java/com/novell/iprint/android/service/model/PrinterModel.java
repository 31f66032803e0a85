/*
 * Describes one printer as Gson reads it from the server's list, using only @Expose fields and
 * exposing them through read-only getters. Unsent strings stay null, except the name, which its
 * getter turns into "". When absent, secure and emailEnabled read false, but walkupEnabled is a
 * Boolean, so an absent key stays null rather than becoming false.
 */
package com.novell.iprint.android.service.model;

import com.google.gson.annotations.Expose;

/**
 * One printer of the server's printer list. The JSON keys are the ones PrinterItem.toJSON uses.
 */
public class PrinterModel {

	@Expose
	private String printerName;

	@Expose
	private String ippServer;

	@Expose
	private String ippPrinter;

	@Expose
	private String description;

	@Expose
	private String location;

	@Expose
	private String emailAddress;

	@Expose
	private boolean secure;

	@Expose
	private boolean emailEnabled;

	@Expose
	private Boolean walkupEnabled;

	/**
	 * Never null: a printer sent without a name gives "".
	 */
	public String getPrinterName() {
		return printerName != null ? printerName : "";
	}

	public String getIppServer() {
		return ippServer;
	}

	public String getIppPrinter() {
		return ippPrinter;
	}

	public String getDescription() {
		return description;
	}

	public String getLocation() {
		return location;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public boolean getSecure() {
		return secure;
	}

	public boolean getEmailEnabled() {
		return emailEnabled;
	}

	public Boolean getWalkupEnabled() {
		return walkupEnabled;
	}
}
