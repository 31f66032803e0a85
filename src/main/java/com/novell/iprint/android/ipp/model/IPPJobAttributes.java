/*
 * Holds the state, state message and size reported for one print job as plain get/set fields, with
 * no checks on the values passed in.
 */
package com.novell.iprint.android.ipp.model;

/**
 * This Entity class holds IPP Job level attributes
 */
public class IPPJobAttributes {
    /**
     * Job state as an int code; it starts at 0, which matches IPPJobState.UNKNOWN, until it is
     * set.
     */
    private int     ippJobState;
    private String  ippJobStateMessage = null;
    /**
     * Null means no size has been set.
     */
    private Integer ippJobSize = null;
    
    public int getIppJobState()
    {
        return ippJobState;
    }
    public void setIppJobState(int ippJobState)
    {
        this.ippJobState = ippJobState;
    }
    public String getIppJobStateMessage()
    {
        return ippJobStateMessage;
    }
    public void setIppJobStateMessage(String ippJobStateMessage)
    {
        this.ippJobStateMessage = ippJobStateMessage;
    }
    public Integer getIppJobSize()
    {
        return ippJobSize;
    }
    public void setIppJobSize(Integer ippJobSize)
    {
        this.ippJobSize = ippJobSize;
    }
    
    
}
