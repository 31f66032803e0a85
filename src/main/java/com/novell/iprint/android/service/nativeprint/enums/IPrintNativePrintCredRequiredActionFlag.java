/*
 * Action flags given to the credential prompt, saying whether credentials are wanted to print a
 * job or to cancel one.
 */
package com.novell.iprint.android.service.nativeprint.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface IPrintNativePrintCredRequiredActionFlag {

	public static final int FLAG_CRED_FOR_PRINTING = 1;
	public static final int FLAG_CRED_FOR_CANCELLING = 2;

}
