/*
 * Describes one column of a fixed-width line by a 1-based start index, a length and an optional
 * name, and returns the raw text of that column. Start indexes are normally assigned by
 * FLVStringParser from the field order. configure splits a "key=value" list and passes each pair
 * to configureProperty, which subclasses override to accept further keys before or after calling
 * this version.
 */
package org.welrito.flv;

import nl.knowledgeplaza.util.StringUtil;

import org.apache.log4j.Category;

public class FLVString {
	public static final String SOURCECODE_VERSION = "$Revision: 1.6 $";
	private static Category cLog4J = Category.getInstance(FLVString.class.getName());

	// **********************************************************************
	// Constructors
	// **********************************************************************

	public FLVString() {
		super();
	}

	public FLVString(int length) {
		super();
		setLength(length);
	}

	public FLVString(String name, int length) {
		super();
		setName(name);
		setLength(length);
	}

	// **********************************************************************
	// properties: startIdx
	// **********************************************************************

	public int getStartIdx() {
		return iStartIdx;
	}

	public void setStartIdx(int value) {
		// Indexes are 1-based, so 0 is rejected.
		if (value <= 0) throw new IllegalArgumentException("Start index must be 1 or higher");
		iStartIdx = value;
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug(getNameForDebug() + "setStartIdx=" + value);
	}
	
	private int iStartIdx = 1;
	
	// **********************************************************************
	// properties: length
	// **********************************************************************

	public int getLength() {
		return iLength;
	}

	public void setLength(int value) {
		// Zero is allowed and makes getString return an empty string.
		if (value < 0) throw new IllegalArgumentException("Length must be 0 or higher");
		iLength = value;
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug(getNameForDebug() + "setLength=" + value);
	}

	private int iLength = 0;

	// **********************************************************************
	// properties: name
	// **********************************************************************

	public String getName(){
		return this.iName;
	}

	public void setName(String value){
		this.iName = value;
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug(getNameForDebug() + "setName=" + value);
	}

	private String iName = null;
	
	public String getNameForDebug(){
		// Unnamed fields are shown as class name plus hash code in log messages.
		return (getName() == null ? getClass().getName() + "@" + hashCode() : getName()) + ": ";
	}
	
	// **********************************************************************
	// Methods
	// **********************************************************************

	public String getString(String line) {
		// check preconditions
		if (line == null) return null;

		// if the line is too short, return NULL
		int lStartIdx = getStartIdx()-1;
		// Start 5 with length 3 gives substring(4, 7), which covers the 5th through 7th
		// characters.
		int lEndIdx = getStartIdx()-1 + getLength();
		if (line.length() < lStartIdx) return null;
		// A line too short for the whole column yields null instead of a partial value, and the
		// number and date getters pass that null on.
		if (line.length() < lEndIdx) return null;
		
		// parse
		String lValue = line.substring(lStartIdx, lEndIdx);
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug(getNameForDebug() + "extracted: " + lValue);
		
		// done
		return lValue;
	}

	// **********************************************************************
	// Methods ( configure related )
	// **********************************************************************


	/**
	 * configure
	 * Format: <key=value>(<separator><key=value>)*
	 * - Separator: typically a ; or ,
	 * - key: see configureProperty
	 * - value: see configureProperty
	 */
	public void configure(String value, String separator) {
		// The value is split on the separator first, and each token is then split on "=".
		String[] lTokens = StringUtil.tokenizeDelimitedToArray(value, separator);
		for (int i=0; i<lTokens.length; i++) {
			if (cLog4J.isDebugEnabled()) 
				cLog4J.debug("configure processing: " + getClass().getName() + " " + lTokens[i]);
			
			// <key> = <value>
			String[] lKeyAndValue = StringUtil.tokenizeDelimitedToArray(lTokens[i], "=");
			// A token that does not yield exactly two parts aborts configuration; pairs applied
			// before it stay in effect.
			if (lKeyAndValue.length != 2) throw new IllegalArgumentException("configure must be a set of key=value pairs: " + value);
			
			// configure
			configureProperty(lKeyAndValue[0], lKeyAndValue[1]);
		}
	}
	
	/**
	 * configure with a key/value pair
	 */
	protected void configureProperty(String key, String value) {
		// Keys match case-insensitively and unknown keys are ignored. A non-numeric length throws
		// NumberFormatException.
		if (key.equalsIgnoreCase("name")) setName(value);
		if (key.equalsIgnoreCase("length")) setLength(Integer.parseInt(value));
		
	}
	
}
