/*
 * Shows the MDM layout and attaches an MDMConfigureTaskFragment, with no view container, under a
 * fixed tag.
 */
package com.novell.iprint.android.mdm.ui;

import android.os.Bundle;

import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.ui.base.IPrintBaseFragmentActivity;

public class MDMActivity extends IPrintBaseFragmentActivity{
	private static final String LOG_TAG = MDMActivity.class.getName();
	public static final String MDM_FRAG_TAG = "fragment.tag.mdmconfigure";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IPrintLogger.debug(LOG_TAG,"onCreate called");
        setContentView(R.layout.activity_mdm);
        // Looking the fragment up by tag first prevents a second instance from being added when
        // the activity is recreated and the fragment manager restores the existing one.
        if (getSupportFragmentManager()
				.findFragmentByTag(MDMActivity.MDM_FRAG_TAG) == null) {
			MDMConfigureTaskFragment mdmTaskFragment = new MDMConfigureTaskFragment();
			getSupportFragmentManager().beginTransaction()
					.add(mdmTaskFragment, MDMActivity.MDM_FRAG_TAG).commit();
		}
    }
}
