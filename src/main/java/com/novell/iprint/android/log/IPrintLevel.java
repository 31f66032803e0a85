/*
 * Int constants for log severity, checked only at compile time; from WARN upward they are powers
 * of two, and OFF is -1.
 */
package com.novell.iprint.android.log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@interface IPrintLevel {
        int OFF = -1;
        int TRACE = 0;
        int DEBUG = 1;
        int INFO = 2;
        int WARN = 4;
        int ERROR = 8;
        int FATAL = 16;
}
