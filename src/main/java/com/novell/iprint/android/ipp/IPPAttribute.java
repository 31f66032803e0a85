/*
 * Holds one named, typed attribute and its ordered list of values, with a built-in cursor that
 * walks the values through hasNext, next and remove; resetIterator rewinds that cursor to the
 * first value.
 */
package com.novell.iprint.android.ipp;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public  class IPPAttribute 
{
	/* needed to keep track of header tag
	*/
	byte delimiterTag;
	ArrayList values = null;
	final byte type;
	final String name;

	int iteratorCount;
	boolean iteratorNextFlag;

	public IPPAttribute(byte type, String name)
	{
		this.type = type;
		this.name = name;
		values = new ArrayList();
		iteratorCount = 0;
		iteratorNextFlag = false;
	}

	public void addAttributeValue( IPPValue value)
	{
		values.add(value);
	}

	public String getName()
	{
		return name;
	}

	public int size()
	{
		return values.size();
	}
	
	public boolean hasNext() {
		if (iteratorCount < values.size ())
			return true;
		else
			return false;
	}
	
	public IPPValue next() {
		
		if (!hasNext())
			throw new NoSuchElementException();
		iteratorNextFlag = true;
		return (IPPValue) values.get(iteratorCount++);
	}
	
	/**
	 * Removes the value most recently returned by next and steps the cursor back, so the following
	 * next returns the value that slid into its place; a second remove with no next in between
	 * throws IllegalStateException.
	 */
	public void remove() {
		if (iteratorNextFlag == false)
			throw new IllegalStateException();
	    iteratorNextFlag = false;
	    values.remove (--iteratorCount);
	    return;
	}
	
	/*
	 *	Reset attribute value iterator
	 */
	public void resetIterator () {
		this.iteratorNextFlag = false;
		this.iteratorCount = 0;
		return;			
	}
}
