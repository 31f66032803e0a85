/*
 * Returns a fresh RESTServiceImpl on each call; no instance is cached or shared.
 */
package com.novell.iprint.android.service.rest;

import com.novell.iprint.android.service.rest.impl.RESTServiceImpl;

public class RESTServiceFactory {

    public static RESTService createNewInstance() {
        return new RESTServiceImpl();
    }
}
