package com.novell.iprint.android.service.model;

import com.google.gson.annotations.Expose;

public class WalkupConfiguration {
	
	@Expose(deserialize = false, serialize = false)
	private String server;
	
	@Expose
	private Boolean restrictedRelease = null;
	
	/**
	 * Unboxing throws NullPointerException while restrictedRelease is still null, so set it first.
	 */
	public boolean getrestrictedRelease(){
		return this.restrictedRelease;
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
