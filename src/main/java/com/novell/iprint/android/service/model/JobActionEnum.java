/*
 * Lists job actions; Gson writes PRINT as "PRINT", while getValue returns the lowercase action
 * text of its argument, not of the receiver.
 */
package com.novell.iprint.android.service.model;

import com.google.gson.annotations.SerializedName;

public enum JobActionEnum {

	@SerializedName("PRINT")
	PRINT("print");

	private String action;
	
	private JobActionEnum(String action){
		this.action = action;
	}
	
	public String getValue(JobActionEnum jae) {
		return jae.action;
	}
}
