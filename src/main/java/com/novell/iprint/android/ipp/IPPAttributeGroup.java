/*
 * Holds the attributes of one group together with a delimiter byte, and walks them with the same
 * cursor scheme IPPAttribute uses for values. Attributes are added through createAttribute and
 * looked up by name; resetIterator rewinds the group and also each attribute's value cursor.
 */
package com.novell.iprint.android.ipp;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public  class IPPAttributeGroup 
{
	byte delimiterTag;
	/**
	 * The list is public, so code that adds or removes entries directly also shifts what the
	 * cursor returns next.
	 */
	public final ArrayList<IPPAttribute> attrs;
	int iteratorCount;
	boolean iteratorNextFlag;

	public IPPAttributeGroup () 
	{
		attrs = new ArrayList<>();
		iteratorCount = 0;
		iteratorNextFlag = false;
		return;
	}
	
	public IPPAttributeGroup(byte delimiterTag) 
	{
		this.delimiterTag = delimiterTag;
		attrs = new ArrayList<>();
		iteratorCount = 0;
		iteratorNextFlag = false;
	}

	/**
	 * Scans linearly and returns the first attribute whose name matches, or null; createAttribute
	 * allows duplicate names, so later attributes sharing a name are never found here, and a null
	 * name throws NullPointerException.
	 */
	public IPPAttribute findAttributeInGroup(String name)
	{
		IPPAttribute attribute;
		for( int i = 0; i < attrs.size(); i++ )
		{
			attribute = attrs.get( i );
			if( name.equals( attribute.name ) )
			{
				return attribute;
			}
		}
		return null;
	}

	public IPPAttribute createAttribute(byte type, String name)
	{
		IPPAttribute attribute = new IPPAttribute( type, name );
		attrs.add( attribute );
		return attribute;
	}

	public boolean hasNext() {
		if (iteratorCount < attrs.size ())
			return true;
		else
			return false;
	}
	
	public IPPAttribute next()  {
		
		if (!hasNext())
			throw new NoSuchElementException();
		iteratorNextFlag = true;
		return attrs.get(iteratorCount++);
	}
	
	public void remove() {
		if (iteratorNextFlag == false)
			throw new IllegalStateException();
	    iteratorNextFlag = false;
	    attrs.remove (--iteratorCount);
	    return;
	}
	
	/*
	 *	Reset attribute iterator
	 */
	public void resetIterator () {
		IPPAttribute	attr;
		
		this.iteratorNextFlag = false;
		this.iteratorCount = 0;
		while (this.hasNext()) {
			attr = this.next ();
			attr.resetIterator ();
		}
		this.iteratorNextFlag = false;
		this.iteratorCount = 0;		// the loop above advanced the count
		return;			
	}
	
	public byte getDelimiterTag() {
		return delimiterTag;
	}
}
