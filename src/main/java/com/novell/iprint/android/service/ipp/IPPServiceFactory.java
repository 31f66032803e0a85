/*
 * Every call to createNewInstance returns a new IPPServiceImpl, so callers depend only on the
 * IPPService interface.
 */
package com.novell.iprint.android.service.ipp;

import com.novell.iprint.android.service.ipp.impl.IPPServiceImpl;

public class IPPServiceFactory
{
    private IPPServiceFactory()
    {
    }
    
    public static IPPService createNewInstance()
    {
        return new IPPServiceImpl();
    }
}
