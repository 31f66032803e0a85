/*
 * Carries the MDM security switches for screen capture, rooted devices, configuration lock and
 * local photo access, and can be passed between Android components as a Parcelable. Each flag
 * starts as true and its setter replaces it; ManagedConfigurationHandler sets only the
 * configuration lock, from the config-locked key. Each Boolean is written as an int and rebuilt
 * through CREATOR and the private Parcel constructor.
 */
package com.novell.iprint.android.mdm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Four values go through the parcel, and the constructor must read them in the same order
 * that writeToParcel writes them.
 */
public class SecurityPolicy implements Parcelable {

    /**
     * All four default to true, so a policy that was never set allows everything and reports the
     * configuration as locked.
     */
    private Boolean screenCaptureAllowed = true;
    private Boolean rootedDeviceAllowed = true;
    private Boolean configLocked = true;
    private Boolean localPhotoAccessAllowed = true;

    public SecurityPolicy() {

    }

    private SecurityPolicy(Parcel in) {
        screenCaptureAllowed = readBooleanHelper(in.readInt());
        rootedDeviceAllowed = readBooleanHelper(in.readInt());
        localPhotoAccessAllowed = readBooleanHelper(in.readInt());
        configLocked = readBooleanHelper(in.readInt());
    }

    public Boolean getScreenCaptureAllowed() {
        return screenCaptureAllowed;
    }

    public Boolean getRootedDeviceAllowed() {
        return rootedDeviceAllowed;
    }

    public void setScreenCaptureAllowed(Boolean isScreenCaptureAllowed) {
        this.screenCaptureAllowed = isScreenCaptureAllowed;
    }

    public void setRootedDeviceAllowed(Boolean isRootedDeviceAllowed) {
        this.rootedDeviceAllowed = isRootedDeviceAllowed;
    }

    public Boolean isConfigLocked() {
        return configLocked;
    }

    public void setConfigLocked(Boolean isConfigLocked) {
        this.configLocked = isConfigLocked;
    }

    public boolean isLocalPhotoAccessAllowed() {
        return localPhotoAccessAllowed;
    }

    public void setLocalPhotoAccessAllowed(boolean localPhotoAccess) {
        this.localPhotoAccessAllowed = localPhotoAccess;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Encodes true as 1, false as 0 and null as -1; readBooleanHelper maps every value other
        // than 1 to false, so a null flag comes back as false after a round trip.
        dest.writeInt(screenCaptureAllowed != null ? (screenCaptureAllowed ? 1 : 0) : -1);
        dest.writeInt(rootedDeviceAllowed != null ? (rootedDeviceAllowed ? 1 : 0) : -1);
        dest.writeInt(localPhotoAccessAllowed != null ? (localPhotoAccessAllowed ? 1 : 0) : -1);
        dest.writeInt(configLocked != null ? (configLocked ? 1 : 0) : -1);
    }

    public static final Parcelable.Creator<SecurityPolicy> CREATOR
            = new Parcelable.Creator<SecurityPolicy>() {
        @Override
        public SecurityPolicy createFromParcel(Parcel in) {
            return new SecurityPolicy(in);
        }

        @Override
        public SecurityPolicy[] newArray(int size) {
            return new SecurityPolicy[size];
        }
    };

    private static Boolean readBooleanHelper(int value) {
        switch (value) {
            case 1:
                return true;
            default:
                return false;
        }
    }

}
