/*
 * Returns a new WalkupServiceImpl on every call, and the class itself cannot be instantiated.
 */
package com.novell.iprint.android.service.rest;

import com.novell.iprint.android.service.rest.impl.WalkupServiceImpl;

public class WalkupServiceFactory {
    private WalkupServiceFactory() {
    }

    public static WalkupService createNewInstance() {
        return new WalkupServiceImpl();
    }
}
