package com.novell.iprint.android.ipp.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This Enumeration class identifies various state of a printer
 */
@Retention(RetentionPolicy.SOURCE)
public @interface IPPPrinterState {
    /**
     * Plain int codes, checked only at compile time because of SOURCE retention.
     */
    int IDLE = 3;
    int PROCESSING = 4;
    int STOPPED = 5;
}
