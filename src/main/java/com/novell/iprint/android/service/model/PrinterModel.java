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

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public String getIppServer() {
		return ippServer;
	}

	public void setIppServer(String ippServer) {
		this.ippServer = ippServer;
	}

	public String getIppPrinter() {
		return ippPrinter;
	}

	public void setIppPrinter(String ippPrinter) {
		this.ippPrinter = ippPrinter;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public boolean getSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean getEmailEnabled() {
		return emailEnabled;
	}

	public void setEmailEnabled(boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
	}

	public Boolean getWalkupEnabled() {
		return walkupEnabled;
	}

	public void setWalkupEnabled(Boolean walkupEnabled) {
		this.walkupEnabled = walkupEnabled;
	}
}
