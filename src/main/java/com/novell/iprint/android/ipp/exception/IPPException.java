package com.novell.iprint.android.ipp.exception;

/**
 * This Exception class is used to handle various IPP communications related Error
 */
public class IPPException extends Exception
{
	/**
	 * Keep this fixed so that serialized instances, such as a Throwable passed as an Intent extra,
	 * can still be read back.
	 */
	private static final long serialVersionUID = 1170916845274617860L;

    /**
     * Message describing the exception.
     *
     * @serial
     */
    private String  errorMsg = null;

    /**
     * IPP error code associated with the error, if any.
     *
     * @serial
     */
    private int     errorCode = -1;

    /**
     * Construct an Exception. The message describing the exception will be null.
     */
    public IPPException()
    {
        // Do not specify a message, so the super(...) constructor will perform administrative duties. But, make sure that the errorMsg field is set to null so we can
        // distinguish this constructor from others...
        this.errorMsg = null;
        // -1 means there is no IPP error code. Every constructor without an errorCode argument
        // uses it.
        this.errorCode = -1;
    }

    /**
     * Constructs an IPPException for the specified underlying exception. The message describing the IPPException will be the exception's
     * <code>toString()</code> message.
     *
     * @param e the Throwable which caused this exception
     */
    public IPPException(Throwable e)
    {
        // errorMsg stays null here, so toString() returns the generic unknown text instead of the
        // cause's text.
        super(e);
        this.errorMsg = null;
        this.errorCode = -1;
    }

    /**
     * Construct an IPPException for the specified error message. The IPP error code will default to -1.
     *
     * @param msg the error message
     */
    public IPPException(String msg)
    {
        super(msg);
        this.errorMsg = msg;
        this.errorCode = -1;
    }

    /**
     * Constructs an IPPException for the specified underlying exception and specified error message. The IPP error code will default to -1.
     *
     * @param msg the error message
     * @param e the Throwable which caused this exception
     */
    public IPPException(String msg, Throwable e)
    {
        // super(e) rather than super(msg), so getMessage() reports the cause. msg can only be
        // reached through getErrorMessage() and toString().
        super(e);
        this.errorMsg = msg;
        this.errorCode = -1;
    }

    /**
     * Construct an IPPException for the specified error message and specified IPP error code.
     *
     * @param msg the error message
     * @param errorCode the IPP error code
     */
    public IPPException(String msg, int errorCode)
    {
        super(msg);
        this.errorMsg = msg;
        this.errorCode = errorCode;
    }

    /**
     * Constructs an IPPException for the specified underlying exception, specified error message and specified IPP error code.
     *
     * @param msg the error message
     * @param errorCode the IPP error code
     * @param e the Throwable which caused this exception
     */
    public IPPException(String msg, int errorCode, Throwable e)
    {
        super(e);
        this.errorMsg = msg;
        this.errorCode = errorCode;
    }

    /**
     * Get the IPP error code associated with an IPP operation, if one exists.
     *
     * @return the IPP error code
     */
    public int getErrorCode()
    {
        return (this.errorCode);
    }

    /**
     * Returns the detail message for this IPPException.
     *
     * @return the detail message
     */
    public String getErrorMessage()
    {
        return (this.errorMsg);
    }

    /**
     * Returns the detail message for this IPPException.
     *
     * @return the detail message
     */
    @Override
    public String toString()
    {
        // For example, new IPPException("x", 5, ioEx).toString() gives "[Root exception: " + ioEx
        // + "] x".
        String str = "";
        Throwable e = null;

        // First ancestor exception
        e = this.getCause();
        if (e != null)
        {
            str = "[Root exception: " + e.toString() + "] ";
        }
        else
        {
            // Use the super(...) class message!
            if ((super.toString() != null) && (this.errorMsg != null) && (!this.errorMsg.equals(super.getMessage())))
            {
                // This branch runs only when errorMsg differs from getMessage(), for example a msg
                // with a null cause. super.toString() then gives the class name.
                str = "[Root exception: " + super.toString() + "] ";
            }
        }

        // This message
        if (this.errorMsg != null)
        {
            str += this.errorMsg;
        }

        // Sanity test: did the user not set or customize this exception in any way? 
        if ((this.errorMsg == null) || (this.errorMsg.length() == 0))
        {
            // A null or empty errorMsg replaces everything built above, including any root
            // exception text.
            str = "Unknown IPPException (created with void constructor)";
        }

        return (str);
    }
}
