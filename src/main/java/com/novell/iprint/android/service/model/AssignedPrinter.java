/*
 * Immutable record of a printer's name, location and secure flag, filled by Gson from its @Expose
 * fields or rebuilt from a Parcel through CREATOR so it can travel between Android components. The
 * parcel layout is two strings followed by the flag as an int.
 */
package com.novell.iprint.android.service.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A printer a walk-up queue can release its jobs to.
 */
public class AssignedPrinter implements Parcelable {

	@Expose
	private String name;

	@Expose
	private String location;

	@Expose
	private boolean secure;

	public AssignedPrinter(String name, String location, boolean secure) {
		this.name = name;
		this.location = location;
		this.secure = secure;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public boolean isSecure() {
		return secure;
	}

	public static final Parcelable.Creator<AssignedPrinter> CREATOR = new Parcelable.Creator<AssignedPrinter>() {

		public AssignedPrinter createFromParcel(Parcel in) {
			return new AssignedPrinter(in);
		}

		public AssignedPrinter[] newArray(int size) {
			return new AssignedPrinter[size];
		}
	};

	/**
	 * The read order must match writeToParcel.
	 */
	private AssignedPrinter(Parcel in) {
		this.name = in.readString();
		this.location = in.readString();
		// Any non-zero int reads back as true, though writeToParcel only ever writes 1 or 0.
		this.secure = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(location);
		dest.writeInt(secure ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
