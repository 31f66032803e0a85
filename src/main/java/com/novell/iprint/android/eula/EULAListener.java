/*
 * Receives the result of EULAManager.verifyEULA; one of its two methods is called per answer.
 */
package com.novell.iprint.android.eula;

/**
 * Told the user's answer to the licence agreement.
 */
public interface EULAListener
{
	void accepted();

	void declined();
}
