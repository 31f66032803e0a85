/*
 * Holds one printer's details as Gson maps them: name, description, secure and walk-up flags, and
 * its assigned printers, kept both as AssignedPrinter objects and as a string array. The accessors
 * store and return the same array references, and toString prints both arrays element by element.
 */
package com.novell.iprint.android.service.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Printer2 {

	@Expose
	private boolean secure;
	
	/**
	 * The JSON key assignedPrintersObjectList fills this field, while the key assignedPrintersList
	 * fills the string array below.
	 */
	@Expose
	@SerializedName("assignedPrintersObjectList")
	private AssignedPrinter[] assignedPrinters;
	
	@Expose
	private String description;
	
	@Expose
	private String name;
	
	@Expose
	private boolean walkupEnabled;
	
	@Expose
	private String[] assignedPrintersList;

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public AssignedPrinter[] getAssignedPrinters() {
		return assignedPrinters;
	}

	public void setAssignedPrinters(AssignedPrinter[] assignedPrinters) {
		this.assignedPrinters = assignedPrinters;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isWalkupEnabled() {
		return walkupEnabled;
	}

	public void setWalkupEnabled(boolean walkupEnabled) {
		this.walkupEnabled = walkupEnabled;
	}
	
	public String[] getAssignedPrintersList() {
		return assignedPrintersList;
	}

	public void setAssignedPrintersList(String[] assignedPrintersList) {
		this.assignedPrintersList = assignedPrintersList;
	}

	@Override
	public String toString() {
		// Arrays.toString yields "null" for an absent array, so a printer whose lists were missing
		// from the JSON still prints without an exception.
		return "Printer2{secure=" + secure + ", assignedPrinters="
				+ Arrays.toString(assignedPrinters) + ", description='"
				+ description + "', name='" + name + "', walkupEnabled="
				+ walkupEnabled + ", assignedPrintersList="
				+ Arrays.toString(assignedPrintersList) + "}";
	}
}
