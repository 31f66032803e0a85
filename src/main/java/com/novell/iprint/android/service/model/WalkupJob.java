/*
 * Represents one walk-up print job that Gson reads from JSON and Android passes between components
 * as a Parcelable. Gson writes out only name, jobId and uri; the times, size, state, reasons and
 * server are read from JSON and never written. The Parcel constructor and writeToParcel must list
 * the same fields in the same order and types. equals and hashCode identify a job by uri and
 * server alone.
 */
package com.novell.iprint.android.service.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class WalkupJob implements Parcelable {

	@Expose()
	private String name;
	
	@Expose()
	private Integer jobId;
	
	@Expose()
	private String uri;
	
	/**
	 * serialize=false lets Gson fill this field and the ones below from incoming JSON but leaves
	 * them out of any JSON written from a job.
	 */
	@Expose(serialize=false)
	private String submittedTime;
	
	@Expose(serialize=false)
	private String expiryTime;
	
	@Expose(serialize=false)
	private Integer size;
	
	@Expose(serialize=false)
	private String state;
	
	@Expose(serialize=false)
	private String stateReasons;
	
	@Expose(serialize=false)
	private String server;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getJobId() {
		return jobId;
	}

	public void setJobId(Integer jobId) {
		this.jobId = jobId;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getSubmittedTime() {
		return submittedTime;
	}

	public void setSubmittedTime(String submittedTime) {
		this.submittedTime = submittedTime;
	}

	public String getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(String expiryTime) {
		this.expiryTime = expiryTime;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public String getStateReasons() {
		return stateReasons;
	}

	public void setStateReasons(String stateReasons) {
		this.stateReasons = stateReasons;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	 
	/**
	 * Android finds this static field by the name CREATOR when rebuilding jobs from a Parcel, so
	 * its name and modifiers must stay.
	 */
	public static final Parcelable.Creator<WalkupJob> CREATOR  
    = new Parcelable.Creator<WalkupJob>() {  
   
	    	// Rebuilds WalkupJob instances from a Parcel
	        
	        public WalkupJob createFromParcel(Parcel in) {  
	            return new WalkupJob(in);  
	        }  
	   
	        public WalkupJob[] newArray(int size) {  
	            return new WalkupJob[size];  
	        }  
	    };  
	    
	    /**
	     * readInt returns an int that autoboxes into jobId and size, so a job rebuilt from a
	     * Parcel always has both set.
	     */
	    private WalkupJob(Parcel in) {
	    	this.name = in.readString();
	    	this.jobId = in.readInt();
	    	this.uri = in.readString();
	    	this.submittedTime = in.readString();
	    	this.expiryTime = in.readString();
	    	this.size = in.readInt();
	    	this.state = in.readString();
	    	this.stateReasons = in.readString();
	    	this.server = in.readString();
	    }

	    // Writes the fields in the same order the Parcel constructor reads them
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
	    	// jobId and size are unboxed here, so both must be non-null before a job is parceled.
	    	dest.writeInt(jobId);
	    	dest.writeString(uri);
	    	dest.writeString(submittedTime);
	    	dest.writeString(expiryTime);
	    	dest.writeInt(size);
	    	dest.writeString(state);
	    	dest.writeString(stateReasons);
	    	dest.writeString(server);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			WalkupJob that = (WalkupJob) o;
			// This job's uri and server must be non-null; name, jobId, times and state are
			// ignored, so copies differing only in those compare equal.
			return uri.equals(that.uri) && server.equals(that.server);
		}

		@Override
		public int hashCode() {
			// Uses only uri and server, the fields equals compares, so equal jobs hash alike; with
			// uri hash u and server hash s the result is 31*(31*u+s)+u, wrapping on int overflow.
			int hash = uri.hashCode();
			hash = 31 * hash + server.hashCode();
			return 31 * hash + uri.hashCode();
		}
}
