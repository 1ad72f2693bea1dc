/*
 * Reads a date column from a fixed-width line. The base class cuts out the column's text, and the
 * text is then parsed with a SimpleDateFormat built from the stored pattern and locale. When no
 * length is given, the column length defaults to the pattern's length. Configuration strings can
 * set the "format" and "locale" keys on top of the base keys.
 */
package org.welrito.flv;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Category;

public class FLVDate extends FLVString {
	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";
	private static Category cLog4J = Category.getInstance(FLVDate.class.getName());
	
	// **********************************************************************
	// Constructors
	// **********************************************************************

	public FLVDate() {
		super();
	}

	public FLVDate(String format) {
		// The column width is taken from the pattern, so "yyyyMMdd" gives a length of 8.
		super(format.length());
		setFormat(format);
	}

	public FLVDate(int length, String format) {
		super(length);
		setFormat(format);
	}

	public FLVDate(String name, String format) {
		super(name, format.length());
		setFormat(format);
	}

	public FLVDate(String name, int length, String format) {
		super(name, length);
		setFormat(format);
	}

	// **********************************************************************
	// properties: format
	// **********************************************************************

	public String getFormat() {
		return iFormat;
	}

	public void setFormat(String value) {
		iFormat = value;
		// Length is filled in only while it is still 0. For example, setFormat("ddMMyy") on a new
		// instance sets length 6, but an explicit non-zero length set earlier is kept.
		if (getLength() == 0) {
			setLength(getFormat().length());
		}
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug(getNameForDebug() + "setFormat=" + value);
	}
	
	private String iFormat;
	
	// **********************************************************************
	// properties: locale
	// **********************************************************************

	public Locale getLocale() {
		return iLocale;
	}

	public void setLocale(Locale value) {
		iLocale = value;
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug(getNameForDebug() + "setLocale=" + value);
	}
	
	/**
	 * Defaults to the JVM's default locale, which controls how month and day names in the pattern
	 * are matched.
	 */
	private Locale iLocale = Locale.getDefault();
	
	// **********************************************************************
	// Methods
	// **********************************************************************

	public Date getDate(String line) {
		// get string
		String lValue = super.getString(line);
		// Null comes back when the line is null or too short to hold the whole column.
		if (lValue == null) return null;
		
		// parse
		SimpleDateFormat lSimpleDateFormat = new SimpleDateFormat(getFormat(), getLocale());
		// The ParsePosition form of parse returns null on text it cannot parse instead of
		// throwing. It starts at the first character, so trailing characters are ignored.
		Date lDate = lSimpleDateFormat.parse(lValue, new ParsePosition(0));
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug(getNameForDebug() + "parsing: " + lValue + " -> " + lDate);
		
		// done
		return lDate;
	}

	// **********************************************************************
	// Methods ( configure related )
	// **********************************************************************

	
	/**
	 * configure with a key/value pair
	 */
	protected void configureProperty(String key, String value) {
		super.configureProperty(key, value);
		// Both checks run after the base class has handled "name" and "length". If "length" comes
		// before "format", the explicit length wins, because setFormat only fills in a zero
		// length.
		if (key.equalsIgnoreCase("format")) setFormat(value);
		// The whole value is passed as the language argument, for example "nl", so no country part
		// can be given here.
		if (key.equalsIgnoreCase("locale")) setLocale(new Locale(value));
	}
	
}
