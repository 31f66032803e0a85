/*
 * Adds no behaviour to the shared MDM configuration handling. It only supplies a default worker
 * name and passes every intent to MDMConfigService.
 */
package com.novell.iprint.android.mdm.service.zmm;

import android.content.Intent;

import com.novell.iprint.android.mdm.service.MDMConfigService;

public class ZMMConfigService extends MDMConfigService
{
	public ZMMConfigService() {
		this("ZMMConfigService");
	}

	public ZMMConfigService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
	}
}
