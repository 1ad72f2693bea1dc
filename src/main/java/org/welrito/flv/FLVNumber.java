/*
 * Reads a numeric column from a fixed-width line. The base class cuts out the text, a decimal
 * point is inserted before the last N characters when N implied decimals are configured, and the
 * result is parsed into a BigDecimal. Configuration strings can set "numberOfDecimals" on top of
 * the base keys.
 */
package org.welrito.flv;

import java.math.BigDecimal;

import org.apache.log4j.Category;

public class FLVNumber extends FLVString {
	public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";
	private static Category cLog4J = Category.getInstance(FLVNumber.class.getName());

	// **********************************************************************
	// Constructors
	// **********************************************************************

	public FLVNumber() {
		super();
	}

	public FLVNumber(int length) {
		super(length);
	}

	public FLVNumber(String name, int length) {
		super(name, length);
	}

	public FLVNumber(int length, int numberOfDecimals) {
		super(length);
		setNumberOfDecimals(numberOfDecimals);
	}

	public FLVNumber(String name, int length, int numberOfDecimals) {
		super(name, length);
		setNumberOfDecimals(numberOfDecimals);
	}

	// **********************************************************************
	// properties: numberOfDecimals
	// **********************************************************************

	public int getNumberOfDecimals() {
		return iNumberOfDecimals;
	}

	public void setNumberOfDecimals(int value) {
		// Zero and negative values are rejected, so a field with no implied decimals simply leaves
		// the count unset.
		if (value <= 0) throw new IllegalArgumentException("Separator index must be 1 or higher");
		iNumberOfDecimals = value;
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug(getNameForDebug() + "setNumberOfDecimals=" + value);
	}
	
	/**
	 * Defaults to 0, which means no decimal point is inserted.
	 */
	private int iNumberOfDecimals;
	
	// **********************************************************************
	// Methods
	// **********************************************************************

	public BigDecimal getNumber(String line) {
		// get string
		String lValue = super.getString(line);
		if (lValue == null) return null;

		// reformat
		if (getNumberOfDecimals() > 0) {
			// With text "0012345" and 2 decimals this yields "00123.45", which parses to 123.45.
			// Text shorter than the decimal count throws StringIndexOutOfBoundsException, and
			// BigDecimal throws NumberFormatException on blanks or padding spaces.
			int lLength = lValue.length();
			lValue = lValue.substring(0, lLength - getNumberOfDecimals()) + "." + lValue.substring(lLength - getNumberOfDecimals());
		}
		
		// parse
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug(getNameForDebug() + "parsing: " + lValue);
		
		// done
		return new BigDecimal(lValue);
	}

	// **********************************************************************
	// Methods ( configure related )
	// **********************************************************************


	/**
	 * configure with a key/value pair
	 */
	protected void configureProperty(String key, String value) {
		// The base class handles "name" and "length" first; this override adds "numberOfDecimals".
		super.configureProperty(key, value);
		// A non-numeric value throws NumberFormatException.
		if (key.equalsIgnoreCase("numberOfDecimals")) setNumberOfDecimals(Integer.parseInt(value));
	}
	
}
