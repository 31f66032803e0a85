/*
 * Holds one attribute value together with a type code, where each constructor picks the code from
 * its argument's Java type: primitives are boxed, strings are kept as given, ranges are cloned,
 * and byte arrays are copied so that later edits to the caller's array don't reach the stored
 * bytes.
 */
package com.novell.iprint.android.ipp;

public class IPPValue {
	public static final int NO_VALUE = 0;
	public static final int BYTE_VALUE = 1;
	public static final int SHORT_VALUE = 2;
	public static final int INT_VALUE = 3;
	public static final int TEXT_VALUE = 4;
	public static final int DATE_TIME_VALUE = 5;
	public static final int RESOLUTION_VALUE = 6;
	public static final int RANGE_VALUE = 7;
	public static final int STRING_WITH_LANG_VALUE = 8;
	public static final int OPAQUE_DATA_VALUE = 9;
	
	public final int type;
	public Object value;
	
	/**
	 * Leaves value null, with type NO_VALUE.
	 */
	public IPPValue() {
		type = NO_VALUE;
	}
	
	public IPPValue(byte v) {
		value = Byte.valueOf(v);
		type = BYTE_VALUE;
	}
	
	public IPPValue(short v) {
		value = Short.valueOf(v);
		type = SHORT_VALUE;
	}
	
	public IPPValue(int v) {
		value = Integer.valueOf(v);
		type = INT_VALUE;
	}
	
	public IPPValue(String v) {
		value = v;
		type = TEXT_VALUE;
	}
	
	public IPPValue(IPPRange range) {
		value = range.clone();
		type = RANGE_VALUE;
	}
	
	public IPPValue(byte[] v) {
		value = v.clone();
		type = OPAQUE_DATA_VALUE;
	} 
}
