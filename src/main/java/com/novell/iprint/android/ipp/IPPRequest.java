package com.novell.iprint.android.ipp;

import com.novell.iprint.android.ipp.exception.IPPException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Builds an IPP request body in memory. Each attribute is written as a one-byte value tag, a
 * two-byte name length, the name, a two-byte value length and the value, all big-endian.
 */
public class IPPRequest extends IPP {

	/**
	 * Last error message of this IPPRequest object.
	 */
	String error;

	/**
	 * Default size of the request buffer.
	 */
	private static final int RQST_BUFF_SIZE = 4096;

	/**
	 * Data stream variable for IPPRequest message.
	 */
	final ByteArrayOutputStream rqstBaos;

	/**
	 * Data stream variable for IPPRequest message.
	 */
	final DataOutputStream rqstOut;

	/**
	 * buffSize is only the initial capacity; the buffer grows as bytes are added.
	 */
	public IPPRequest(int buffSize) {
		rqstBaos = new ByteArrayOutputStream(buffSize);
		rqstOut = new DataOutputStream(rqstBaos);
	}

	/**
	 * Constructor - IPPRequest
	 */
	public IPPRequest() {
		rqstBaos = new ByteArrayOutputStream(RQST_BUFF_SIZE);
		rqstOut = new DataOutputStream(rqstBaos);

	}

	/**
	 * Method to add an integer attribute to the request.
	 * 
	 * @param valueTag -
	 *            The value tag
	 * @param name -
	 *            Name of the attribute
	 * @param value -
	 *            Value of the attribute
	 * @throws IPPException 
	 */
	public void addIntegerAttribute(byte valueTag, String name, Object value) throws IPPException {
		int attributeValue = 0;
		byte[] nameArr;
		
		// Convert the name to a byte array
        try {
        	nameArr = name.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IPPException("Unable to add integer attribute: name not valid UTF string", IPPError.IPP_ERR_INVALID_UTF8_STRING, e);
		}
		
        // A null value is sent with tag 19 and a zero value length, but valueTag still picks the
        // case below. Other values are widened to int and keep their sign: Short -1 becomes
        // 0xFFFFFFFF in the four-byte form.
        if(value != null) {
        	if(value instanceof Integer) {
        		attributeValue = (Integer) value;
        	}
        	else if(value instanceof Short) {
        		attributeValue = (Short) value;
        	}
        	else if(value instanceof Byte) {
        		attributeValue = (Byte) value;
        	}
        	else if(value instanceof Boolean) {
        		attributeValue = (Boolean) value ? 1 : 0;
        	}
        	else {
        		throw new IPPException("Unable to add integer attribute: unrecognised object type", IPPError.IPP_ERR_INVALID_PARAM);
        	}
          	addByte(valueTag);
        }
        else {
        	addByte((byte) OUTOFBAND_NO_VALUE);	// No value tag
        }
        
        switch (valueTag) {    
        	case INTEGER_BOOLEAN:	// Boolean
        		// Lengths are cast to short and written as two bytes, so only the low 16 bits of a
        		// name length are kept.
        		addShort((short) nameArr.length);
        		addString(nameArr);
        		if(value != null) {
	        		// A boolean value takes one byte: 1 for true, 0 for false, or the low byte of
	        		// a numeric value.
	        		addShort((short) 1);
	        		addByte((byte) attributeValue);
        		}
        		else {
        			addShort((short) 0);	//No value
        		}
        		break;
        		
        	case INTEGER_ENUM:	// Enum
        		addShort((short) nameArr.length);
        		addString(nameArr);
        		if(value != null) {
	        		// Enum and integer values always take four bytes.
	        		addShort((short) 4);
	        		addInt(attributeValue);
        		}
        		else {
        			addShort((short) 0);	//No value
        		}
        		break;
        		
        	case INTEGER_INTEGER:	// Integer
        		// Add the name size and name
        		addShort((short) nameArr.length);
        		addString(nameArr);
        		if(value != null) {
        			addShort((short) 4);
        			addInt(attributeValue);
        		}
        		else {
        			addShort((short) 0);	//No value
        		}
        		break;
        		
        	default:
        		// error keeps the last failure message. It is overwritten on each failure and
        		// never cleared here.
        		error = "IPPRequest.addIntegerAttribute - Bad Value Tag Identifier";
        		IPPError.printDebugString(error);
        		throw new IPPException(error, IPPError.IPP_ERR_BAD_VALUE_TAG_IDENTIFIER);
        }
        IPPError.printDebugString("INTEGER/ENUM - " + name + ":" + value);
	}
	

	/**
	 * Method to add an Additional Integer value to the request.
	 * 
	 * @param valueTag -
	 *            The value tag
     * @param value -
	 *            Value
	 * @throws IPPException 
	 */
	public void addAdditionalIntegerValue(byte valueTag, Object value) throws IPPException {
		// Same conversion as addIntegerAttribute. A null value here is still written with
		// valueTag, not tag 19, followed by a zero length.
		int attributeValue = 0;
		
        if(value != null) {
        	if(value instanceof Integer) {
        		attributeValue = (Integer) value;
        	}
        	else if(value instanceof Short) {
        		attributeValue = (Short) value;
        	}
        	else if(value instanceof Byte) {
        		attributeValue = (Byte) value;
        	}
        	else if(value instanceof Boolean) {
        		attributeValue = (Boolean) value ? 1 : 0;
        	}
        	else {
        		throw new IPPException("Unable to add integer attribute: unrecognised object type", IPPError.IPP_ERR_INVALID_PARAM);
        	}
        }
        
        switch (valueTag) {    
			case INTEGER_BOOLEAN:	// Boolean
				// A zero name length marks an additional value of the preceding attribute. It must
				// directly follow that attribute or another additional value.
				addByte(valueTag);
        		addShort((short) 0);	// Name length
        		if(value != null) {
	        		addShort((short) 1);
	        		addByte((byte) attributeValue);
        		}
        		else {
        			addShort((short) 0);	//No value
        		}
        		break;
        		
        	case INTEGER_ENUM:	// Enum
        		addByte(valueTag);
        		addShort((short) 0);	// Name length
        		if(value != null) {
	        		addShort((short) 4);
	        		addInt(attributeValue);
        		}
        		else {
        			addShort((short) 0);	//No value
        		}
        		break;
        		
        	case INTEGER_INTEGER:	// Integer
        		addByte(valueTag);
        		addShort((short) 0);	// Name length
        		if(value != null) {
        			addShort((short) 4);
        			addInt(attributeValue);
        		}
        		else {
        			addShort((short) 0);	//No value
        		}
        		break;
        		
        	default:
        		error = "IPPRequest.addAdditionalIntegerValue - Bad Value Tag Identifier";
        		IPPError.printDebugString(error);
        		throw new IPPException(error, IPPError.IPP_ERR_BAD_VALUE_TAG_IDENTIFIER);
        }
        IPPError.printDebugString("INTEGER/ENUM Additional value = " + value);
	}
	
	/**
	 * Method to add an String attribute to the request.
	 * 
	 * @param valueTag -
	 *            The value tag
	 * @param name -
	 *            Name of the attribute
	 * @param value -
	 *            Value of the attribute
	 * @throws IPPException 
	 */
	public void addStringAttribute(byte valueTag, String name, String value) throws IPPException {
		switch (valueTag) {
			case CHARACTERSTRING_TEXT_NO_LANG:
			case CHARACTERSTRING_NAME_NO_LANG:
			case CHARACTERSTRING_KEYWORD:
			case CHARACTERSTRING_URI:
			case CHARACTERSTRING_URISCHEME:
			case CHARACTERSTRING_CHARSET:
			case CHARACTERSTRING_NATURAL_LANG:
			case CHARACTERSTRING_MIMEMEDIATYPE:
				byte[] attrUTF8;
				// name must not be null. value may be null and is then sent as tag 19 with a zero
				// value length.
				if(value != null) {
					addByte(valueTag);
				}
				else {
					addByte((byte) OUTOFBAND_NO_VALUE);		// No value
				}
				
				// Add the attribute name
        		try {
					attrUTF8 = name.getBytes("UTF8");
				}
				catch (UnsupportedEncodingException e) {
					throw new IPPException("Unable to add integer attribute: name not valid UTF string", IPPError.IPP_ERR_INVALID_UTF8_STRING, e);
				}
				addShort((short) attrUTF8.length);
				addString(attrUTF8);
				
				// Add the attribute value
				if(value != null) {
					try {
						// The length is the UTF-8 byte count, not the character count: "é" gives
						// 2.
						attrUTF8 = value.getBytes("UTF8");
					}
					catch (UnsupportedEncodingException e) {
						throw new IPPException("Unable to add integer attribute: value not valid UTF string", IPPError.IPP_ERR_INVALID_UTF8_STRING, e);
					}
					addShort((short) attrUTF8.length);
					addString(attrUTF8);
				}
				else {
					addShort((short) 0);
				}
				
				IPPError.printDebugString("STRING - " + name + ":" + value);
				break;
				
			default:
				error = "IPPRequest.addAdditionalIntegerValue - Bad Value Tag Identifier";
				IPPError.printDebugString(error);
				throw new IPPException(error, IPPError.IPP_ERR_BAD_VALUE_TAG_IDENTIFIER);
       }
	}
	
	/**
	 * Method to add an additional String value to the request.
	 * 
	 * @param valueTag -
	 *            The value tag
     * @param value -
	 *            Value
	 * @throws IPPException 
	 */
	public void addAdditionalStringValue(byte valueTag, String value) throws IPPException {
		switch (valueTag) {
			case CHARACTERSTRING_TEXT_NO_LANG:
			case CHARACTERSTRING_NAME_NO_LANG:
			case CHARACTERSTRING_KEYWORD:
			case CHARACTERSTRING_URI:
			case CHARACTERSTRING_URISCHEME:
			case CHARACTERSTRING_CHARSET:
			case CHARACTERSTRING_NATURAL_LANG:
			case CHARACTERSTRING_MIMEMEDIATYPE:
				byte[] attrUTF8; 
				
				// value must not be null. Additional values have no tag 19 path.
				addByte(valueTag);
				addShort((short) 0);	//Name length
				
				// Add the attribute value
				try {
					attrUTF8 = value.getBytes("UTF8");
				}
				catch (UnsupportedEncodingException e) {
					throw new IPPException("Unable to add integer attribute: value not valid UTF string", IPPError.IPP_ERR_INVALID_UTF8_STRING, e);
				}
				addShort((short) attrUTF8.length);
				addString(attrUTF8);
				
				IPPError.printDebugString("STRING - Additional value " + value);
				break;
				
			default:
				error = "IPPRequest.addAdditionalIntegerValue - Bad Value Tag Identifier";
				IPPError.printDebugString(error);
				throw new IPPException(error, IPPError.IPP_ERR_BAD_VALUE_TAG_IDENTIFIER);
       }
	}
	
	
	/**
	 * Method to add an Octet attribute given as a string to the request.
	 * 
	 * @param valueTag -
	 *            The value tag
	 * @param name -
	 *            Name of the attribute
	 * @param value -
	 *            Value of the attribute
	 * @throws IPPException 
	 */
	public void addOctetAttribute(byte valueTag, String name, String value) throws IPPException {
		byte[] attrBinary;
		
		try {
			// A null value throws NullPointerException here, so the null path of the byte[]
			// overload is reached only by calling it directly.
			attrBinary = value.getBytes("UTF8");
			// The length is cast to short, so a value longer than 32767 bytes gives a negative
			// length.
			addOctetAttribute(valueTag, name, attrBinary, (short) attrBinary.length);
		}
		catch (UnsupportedEncodingException e) {
			throw new IPPException("Unable to add Octet String attribute: value not valid UTF8 string", IPPError.IPP_ERR_INVALID_UTF8_STRING, e);
		}
	}
	

	/**
	 * Method to add an Octet attribute to the request.
	 * 
	 * @param valueTag -
	 *            The value tag
	 * @param name -
	 *            Name of the attribute
	 * @param value -
	 *            Value of the attribute
	 * @param valueLen -
	 *            Length of the value
	 * @throws IPPException 
	 */
	public void addOctetAttribute(byte valueTag, String name, byte[] value, short valueLen) throws IPPException {
		byte[] nameArr;

		try {
			nameArr = name.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IPPException("Unable to add integer attribute: name not valid UTF8 string", IPPError.IPP_ERR_INVALID_UTF8_STRING, e);
		}

		switch (valueTag) {
			case OCTETSTRING_UNSPECIFIEDFORMAT:
			case OCTETSTRING_DATETIME:
			case OCTETSTRING_RESOLUTION:
			case OCTETSTRING_RANGEOFINTEGER:
			case OCTETSTRING_TEXT_WITH_LANG:
			case OCTETSTRING_NAME_WITH_LANG:
				if (value != null) {
					addByte(valueTag);
				}
				else {
					addByte((byte) OUTOFBAND_NO_VALUE);	// No value tag
				}
				
				// Add the attribute name
				addShort((short) nameArr.length);
				addString(nameArr);
				
				// Add the attribute value
				if (value != null) {
					// Binary data: can't reliably display it
					addShort(valueLen);
					// Only the first valueLen bytes of value are written. valueLen must be between
					// 0 and value.length, or the write throws IndexOutOfBoundsException.
					addOctetString(value, valueLen);
				}
				else {
					// Octet string with no value
					addShort((short) 0);
				}
					
				if (value != null)
					IPPError.printDebugString("OCTET - " + name + ": (" + valueLen + " bytes of binary data)");
				else
					IPPError.printDebugString("OCTET - " + name + ": NULL value");
		
				break;
	
			default:
				error = "IPPRequest.addAdditionalIntegerValue - Bad Value Tag Identifier";
				IPPError.printDebugString(error);
				throw new IPPException(error, IPPError.IPP_ERR_BAD_VALUE_TAG_IDENTIFIER);
       }
	}
	
	/**
	 * Method to add an Additional Octet value to the request.
	 * 
	 * @param valueTag -
	 *            The value tag
     * @param value -
	 *            Value
	 * @param valueLen -
	 *            Length of the value
	 * @throws IPPException 
	 */
	public void addAdditionalOctetValue(byte valueTag, byte[] value, short valueLen) throws IPPException {
		switch (valueTag) {
			case OCTETSTRING_UNSPECIFIEDFORMAT:
			case OCTETSTRING_DATETIME:
			case OCTETSTRING_RESOLUTION:
			case OCTETSTRING_RANGEOFINTEGER:
			case OCTETSTRING_TEXT_WITH_LANG:
			case OCTETSTRING_NAME_WITH_LANG:
				// value must be non-null and hold at least valueLen bytes.
				addByte(valueTag);
				addShort((short) 0);	// Name length
				addShort(valueLen);
				addOctetString(value, valueLen);	// Binary data: can't display it
				IPPError.printDebugString("OCTET - Additional value (" + valueLen + " bytes of binary data)");
				break;
			
			default:
				error = "IPPRequest.addAdditionalIntegerValue - Bad Value Tag Identifier";
				IPPError.printDebugString(error);
				throw new IPPException(error, IPPError.IPP_ERR_BAD_VALUE_TAG_IDENTIFIER);
       }
	}
		
	/**
	 * Method to add a byte value to the request stream.
	 * 
	 * @param byteValue -
	 *            The byte to add
	 * @throws IPPException 
	 */
	public void addByte(byte byteValue) throws IPPException {
		// A negative byte is sign-extended in the log, so 0x80 shows as ffffff80. The stream gets
		// only the low eight bits.
		IPPError.printDebugString("IPPRequest.addByte (0x"	+ Integer.toHexString(byteValue) + ")");
		try {
			// ByteArrayOutputStream does not fail on write. The catch only satisfies the signature
			// of DataOutputStream.
			rqstOut.write(byteValue);
		}
        catch (IOException e) {
        	throw new IPPException("IPPRequest.addByte failed", IPPError.IPP_ERR_IO_ERROR, e);
        }
	}

    
    /**
	 * Method to add a short value to the request stream.
	 * 
	 * @param shortValue -
	 *            The short to add
	 * @throws IPPException 
	 */
	public void addShort(short shortValue) throws IPPException {
		IPPError.printDebugString("IPPRequest.addShort (0x"	+ Integer.toHexString(shortValue) + ")");
		try {
			// Write in network byte order
	        rqstOut.write(HIBYTE(shortValue));
	        rqstOut.write(LOBYTE(shortValue));
		}
        catch (IOException e) {
        	throw new IPPException("IPPRequest.addShort failed", IPPError.IPP_ERR_IO_ERROR, e);
        }
	}
	
	/**
	 * Method to add an int value to the request stream.
	 * 
	 * @param intValue -
	 *            The int to add
	 * @throws IPPException 
	 */
	public void addInt(int intValue) throws IPPException {
		IPPError.printDebugString("IPPRequest.addInt (0x" + Integer.toHexString(intValue) + ")");
        
        short high, low;
        
        // Write in network byte order
        high = HISHORT(intValue);
        low = LOSHORT(intValue);
        try {
			// Example: 0x01020304 is written as 01 02 03 04.
			rqstOut.write(HIBYTE(high));
			rqstOut.write(LOBYTE(high));
			rqstOut.write(HIBYTE(low));
			rqstOut.write(LOBYTE(low));
		}
		catch (IOException e) {
        	throw new IPPException("IPPRequest.addInt failed", IPPError.IPP_ERR_IO_ERROR, e);
		}
	}

	/**
	 * Method to add an byte array to the request stream.
	 * 
	 * @param attrValue -
	 *          The bytes to add
	 * @throws IPPException 
	 */
	public void addString(byte[] attrValue) throws IPPException {
        try {
			// Decoding is for the log only; the bytes are written unchanged.
			IPPError.printDebugString("IPPRequest.addString" + " (" + new String(attrValue, "UTF8") + ")");
		}
		catch (UnsupportedEncodingException e1) {
			IPPError.printDebugString("IPPRequest.addString (NON_UTF8_STRING)");
		}
		try{
   	        rqstOut.write(attrValue, 0, attrValue.length);
		}
		catch (IOException e) {
			throw new IPPException("IPPRequest.addString failed", IPPError.IPP_ERR_IO_ERROR, e);
		}
	}
	
	/**
	 * Method to add an byte array to the request stream.
	 * 
	 * @param attrValue -
	 *          The bytes to add
	 * @param valueLen -
	 *          Number of bytes to add
	 * @throws IPPException 
	 */
	public void addOctetString(byte[] attrValue, short valueLen) throws IPPException {
		IPPError.printDebugString("IPPRequest.addOctetString" + " (" + valueLen + " binary bytes)");
		try{
	        rqstOut.write(attrValue, 0, valueLen);
		}
		catch (IOException e) {
			throw new IPPException("IPPRequest.addOctetString failed", IPPError.IPP_ERR_IO_ERROR, e);
		}
	}
	
	private byte HIBYTE(short s) {
		// The mask drops the sign bits that the shift brings in: (short) 0xFFFE gives 0xFF.
		return (byte) ((s >> 8) & 0xFF);
	}
	
	private short HISHORT(int i) {
		// Example: 0x01020304 gives 0x0102.
		return (short) ((i >> 16 )& 0xFFFF);
	}
	
	private byte LOBYTE(short s) {
		return (byte) (s & 0xFF);
	}
	
	private short LOSHORT(int i) {
		return (short) (i & 0xFFFF);
	}
}
