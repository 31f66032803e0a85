package com.novell.iprint.android.service.model;

import com.google.gson.annotations.Expose;

public class WalkupConfiguration {
	
	@Expose(deserialize = false, serialize = false)
	private String server;
	
	@Expose
	private Boolean restrictedRelease = null;
	
	/**
	 * A restrictedRelease never set, or missing from the server's answer, means not restricted.
	 */
	public boolean getrestrictedRelease(){
		return this.restrictedRelease != null && this.restrictedRelease;
	}
	
	public void setrestrictedRelease(Boolean restrictedRelease){
		this.restrictedRelease = restrictedRelease;
	}
	
	public String getServer(){
		return this.server;
	}
	
	public void setServer(String server){
		this.server = server;
	}
}
