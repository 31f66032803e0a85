package com.novell.iprint.android.callback;

/**
 * Interface used for defining callback methods, which are used for reporting
 * progress of a send stream of Print, Upload and Download, its failure, its
 * completion and whether it should be canceled.
 * 
 */
public interface StreamProgressCallback {

    /**
     * Call this method to report progress of your task.
     *
     * @param response - of type Long. The updated progress value.
     */
    void onProgress(long response);

    /**
     * Call this method on failure of your task. This method should be used for passing errorCode
     * 
     * @param errorCode the error code
     */
    void onError(long errorCode);

    /**
     * Call this method on finish of your task.
     */
    void onFinished();
    
    /**
     * This method should be used to check whether cancellation of the job has been requested by user
     */
    boolean shouldCancel();
}
