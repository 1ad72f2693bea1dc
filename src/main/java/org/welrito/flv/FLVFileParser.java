/*
 * Reads fixed-width records from a Reader one line at a time. Each line is exactly the total width
 * of the fields plus the line separator, and the text is handed to an FLVStringParser that cuts
 * out each field. Fields are defined either through addField or through configure. Configure takes
 * properties whose "fields.N" entries are sorted by N as numbers, and turns each entry into a
 * number, string or date descriptor. An optional first header line supplies trimmed column titles
 * and names any unnamed fields. Fields must be defined before readNextLine is called, and the
 * getters always read from the most recently read line.
 */
package org.welrito.flv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.ExceptionUtil;

import org.apache.log4j.Category;

public class FLVFileParser {
	public static final String SOURCECODE_VERSION = "$Revision: 1.10 $";
	private static Category cLog4J = Category.getInstance(FLVFileParser.class.getName());

	// **********************************************************************
	// Constructor
	// **********************************************************************

	public FLVFileParser() {
		super();
	}

	public FLVFileParser(InputStream pInputStream) {
		super();
		setInputStream(pInputStream);
	}

	public FLVFileParser(Reader pReader) {
		super();
		setReader(pReader);
	}

	// **********************************************************************
	// properties - Reader
	// **********************************************************************

	public Reader getReader() {
		return iReader;
	}

	public void setReader(Reader value) {
		iReader = value;
		setLineNumber(0);
	}
	
	private Reader iReader = null;
	
	// **********************************************************************
	// properties - String
	// **********************************************************************

	public FLVStringParser getStringParser() {
		return iFLVStringParser;
	}

	/**
	 * Holds both the field layout and the text of the current line; the delegate getters below all
	 * read through it.
	 */
	FLVStringParser iFLVStringParser = new FLVStringParser();

	// **********************************************************************
	// properties - InputStream
	// **********************************************************************

	public void setInputStream(InputStream value) {
		// InputStreamReader without a charset decodes with the platform default charset.
		setReader(new InputStreamReader(value));
	}
	
	// **********************************************************************
	// properties - lineSeparatorWidth
	// **********************************************************************

	public int getLineSeparatorWidth() {
		return iLineSeparatorWidth;
	}

	public void setLineSeparatorWidth(int value) {
		iLineSeparatorWidth = value;
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug("setLineSeparatorWidth=" + value);
	}
	
	/**
	 * Number of characters read after every record, for example 1 for "\n" or 2 for "\r\n".
	 */
	private int iLineSeparatorWidth = 1;
	
	// **********************************************************************
	// properties - fileTerminatorWidth
	// **********************************************************************

	public int getFileTerminatorWidth() {
		return iFileTerminatorWidth;
	}

	public void setFileTerminatorWidth(int value) {
		iFileTerminatorWidth = value;
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug("setFileTerminatorWidth=" + value);
	}
	
	/**
	 * Number of trailing characters allowed after the last record, so that hitting EOF after
	 * exactly that many characters still counts as a clean end.
	 */
	private int iFileTerminatorWidth = 0;
	
	// **********************************************************************
	// properties - firstLineContainsHeader
	// **********************************************************************

	public boolean getFirstLineContainsHeader() {
		return iFirstLineContainsHeader;
	}

	public void setFirstLineContainsHeader(boolean value) {
		iFirstLineContainsHeader = value;
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug("setFirstLineContainsHeader=" + value);
	}
	
	private boolean iFirstLineContainsHeader = false;

	// **********************************************************************
	// properties - header
	// **********************************************************************
	
	public String getHeader(int idx) {
		return (String)iHeaders.get(idx - 1);
	}
	
	private List iHeaders = new ArrayList();  
	
	// **********************************************************************
	// properties - current line number
	// **********************************************************************
	
	public long getLineNumber() {
		return iLineNumber;
	}

	private void setLineNumber(long value) {
		iLineNumber = value;
	}
	
	private long iLineNumber = 0;
	
	// **********************************************************************
	// METHODS
	// **********************************************************************
	
	public int readNextLine() throws IOException {
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug("reading next line");
		if (getReader() == null)
			throw new NullPointerException("no reader was set");
		
		// determine the expected length
		int lLineLength = getStringParser().getTotalLength() + getLineSeparatorWidth();
		
		// read the data
		StringBuffer lStringBuffer = new StringBuffer();
		// The loop reads a fixed count of characters, separator included, and never searches for
		// newline characters. For example, fields of width 8 and 5 with column separator 1 and
		// line separator 2 mean 8+5+1+2 = 16 characters per read.
		int lCnt = 0;
		for (; lCnt < lLineLength; lCnt++) {
			// read single character
			int lChar = getReader().read();
		
			// statemachine data versus eof
			if (lChar == -1) {
				
				// no char at all? 
				if (lCnt == 0) {
					// EOF before any character of a new record is the normal end of input.
					return -1;
				}
					
				// end of file?
				if (lCnt == getFileTerminatorWidth()) {
					// EOF after exactly the terminator width: with width 1, one stray trailing
					// character followed by EOF still returns -1, and those characters are
					// dropped. Any other partial count falls through to the exception.
					return -1;
				}
					
				// the data does not match the expected length
				throw new IllegalStateException("unexpected EOF found at " + lCnt + " out of " + lLineLength);
			}
			
			// add char to line
			lStringBuffer.append((char)lChar);
		}
		// The counter only advances after a complete record, so a failed or final read leaves it
		// unchanged.
		setLineNumber(getLineNumber() + 1);
		
		// now the string contains exactly a full line
		getStringParser().setData(lStringBuffer.toString());

		// when it is the first line, check if it contains header data
		if (getFirstLineContainsHeader()) {
			if (getLineNumber() == 1) {
				for (int i=1; i<=getStringParser().getFieldCount(); i++) {
					// Each header cell is cut with the same layout as a data row and then trimmed.
					String lHeader = getString(i).trim();
					iHeaders.add(lHeader);
					// Names set by configuration are kept; the header only names fields that have
					// none.
					if (getStringParser().getField(i).getName() == null) {
						getStringParser().getField(i).setName(lHeader);
					}
				}
				// Recursion reads the first data record in place of the header. Its result, which
				// is -1 if the file holds only a header, becomes the return value, and the line
				// number then becomes 2.
				lCnt = readNextLine();
			}
		}
		
		// done
		return lCnt;
	}
	
	// **********************************************************************
	// DELEGATE METHODS
	// **********************************************************************
	
	public void addField(FLVString type) {
		// Appends the field after the existing ones; start indexes are recomputed by the string
		// parser.
		getStringParser().addField(type);
	}
	
	public String getString(int idx) {
		return getStringParser().getString(idx);
	}

	/**
	 * The field at idx must be an FLVNumber for the cast inside the string parser to succeed.
	 */
	public BigDecimal getNumber(int idx) {
		return getStringParser().getNumber(idx);
	}

	/**
	 * The field at idx must be an FLVDate for the cast inside the string parser to succeed.
	 */
	public Date getDate(int idx) {
		return getStringParser().getDate(idx);
	}

	/**
	 * Name lookups throw IllegalArgumentException when no field has that name.
	 */
	public String getString(String name) {
		return getStringParser().getString(name);
	}

	public BigDecimal getNumber(String name) {
		return getStringParser().getNumber(name);
	}

	public Date getDate(String name) {
		return getStringParser().getDate(name);
	}
	
	// **********************************************************************
	// METHODS ( configure )
	// **********************************************************************

	public void configure(ConfigurationProperties configurationProperties, String id) {
		// global
		String lId = getClass().getPackage().getName() + "." + id;
		
		// global properties
		String lValue = configurationProperties.get(lId + ".fileTerminatorWidth");
		// Keys are prefixed with this package's name and the id; for example, id "imp" reads
		// "org.welrito.flv.imp.fileTerminatorWidth".
		if (lValue != null) setFileTerminatorWidth(Integer.parseInt(lValue));
		lValue = configurationProperties.get(lId + ".lineSeparatorWidth");
		if (lValue != null) setLineSeparatorWidth(Integer.parseInt(lValue));
		lValue = configurationProperties.get(lId + ".firstLineContainsHeader");
		if (lValue != null) setFirstLineContainsHeader("true".equalsIgnoreCase(lValue));
		lValue = configurationProperties.get(lId + ".columnSeparatorWidth");
		// Setting the column separator width here also recomputes every field's start index.
		if (lValue != null) getStringParser().setColumnSeparatorWidth(Integer.parseInt(lValue));
		
		// extraxt the fields index from the property name and store them in a sorted map
		SortedMap lSortedMap = new TreeMap(new Comparator() {
			public int compare(Object arg0, Object arg1) {
				// Keys are compared as integers, so "10" sorts after "2". A non-numeric key throws
				// NumberFormatException, and "01" and "1" compare equal, so one of them replaces
				// the other.
				return (new Integer((String)arg0)).compareTo(new Integer((String)arg1));
			}
		});
		
		// find collection
		lSortedMap.putAll(configurationProperties.getCollection(lId + ".fields."));
		
		// process each Value
		configure(lSortedMap.values());
	}

	/**
	 * Same settings as the prefixed variant, but with bare keys read from a plain Properties
	 * object and values trimmed first.
	 */
	public void configure(Properties properties) {
		// global properties
		String lValue = properties.getProperty("fileTerminatorWidth");
		if (lValue != null) setFileTerminatorWidth(Integer.parseInt(lValue.trim()));
		lValue = properties.getProperty("lineSeparatorWidth");
		if (lValue != null) setLineSeparatorWidth(Integer.parseInt(lValue.trim()));
		lValue = properties.getProperty("firstLineContainsHeader");
		if (lValue != null) setFirstLineContainsHeader("true".equalsIgnoreCase(lValue.trim()));
		lValue = properties.getProperty("columnSeparatorWidth");
		if (lValue != null) getStringParser().setColumnSeparatorWidth(Integer.parseInt(lValue.trim()));
		
		// extraxt the fields index from the property name and store them in a sorted map
		SortedMap lSortedMap = new TreeMap(new Comparator() {
			public int compare(Object arg0, Object arg1) {
				return (new Integer((String)arg0)).compareTo(new Integer((String)arg1));
			}
		});
		// Field entries look like "fields.3=…", where the text after the prefix is the sequence
		// number used for ordering.
		String prefix = "fields.";
		for(Enumeration lEnum = properties.keys(); lEnum.hasMoreElements(); ) {
			String lKey = (String)lEnum.nextElement();
			if (lKey.startsWith(prefix)) {
				String lSequenceNr = lKey.substring(prefix.length());
				lValue = properties.getProperty(lKey);
				if (cLog4J.isDebugEnabled()) 
					cLog4J.debug("Match for '" + prefix + "': " + lKey + " -> " + lSequenceNr + " = " + lValue);
				if (lValue != null) {
					lSortedMap.put(lSequenceNr, lValue);
				}
			}
		}
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug("lSortedMap=" + lSortedMap);
		
		// process each Value
		configure(lSortedMap.values());
	}
	
	/**
	 * Each value is a type name followed by a one-character separator and key=value pairs, for
	 * example "number;length=7;numberOfDecimals=2". Values matching none of the type names are
	 * skipped without error.
	 */
	public void configure(Collection fieldValues) {
		// process fields
		for (Iterator lIter = fieldValues.iterator(); lIter.hasNext(); ) {
			String lValue = (String)lIter.next();
			if (cLog4J.isDebugEnabled()) 
				cLog4J.debug("configure processing: " + lValue);
			
			// by identifying type and processing
			if (configureProcess("number", FLVNumber.class, lValue)) continue;
			if (configureProcess("string", FLVString.class, lValue)) continue;
			if (configureProcess("date", FLVDate.class, lValue)) continue;
		}
	}

	/**
	 * process configure instruction if there is a type match
	 */
	private boolean configureProcess(String id, Class clazz, String value) {
		// determine if type matches
		if (!value.startsWith(id)) return false;
			
		// determine separator
		value = value.substring(id.length()); // determine the actual value part
		// For "date,format=yyyyMMdd,name=D" the separator is "," and the remaining value is
		// "format=yyyyMMdd,name=D". A value that is only the type name throws
		// StringIndexOutOfBoundsException here.
		String lSeparator = value.substring(0, 1); // first char must be the separator
		value = value.substring(1); // rest is value
		if (cLog4J.isDebugEnabled()) 
			cLog4J.debug("configure match: type = " + id + ", value = " + value + ", separator = " + lSeparator);
		
		// instantiate the object and add it to this
		FLVString lFLVString = null;
		try {
			// Uses the public no-argument constructor, and the checked reflection exceptions are
			// rethrown unchecked.
			lFLVString = (FLVString)clazz.newInstance();
		}
		catch(IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch(InstantiationException e) {
			throw new RuntimeException(e);
		}
		// The descriptor is configured before it is added, so its length is already known when
		// addField recomputes the start indexes.
		lFLVString.configure(value, lSeparator);
		addField(lFLVString);
		
		// signal we are done
		return true;
	}
	
	// **********************************************************************
	// main 
	// **********************************************************************

	public static void main(String[] args) {
		try {
			// parse arguments
			String lDataFileName       = args[0];
			String lPropertiesFileName = args[1];
			int    lLineNr             = Integer.parseInt(args[2]);
			String  lFieldName         = args[3];
			
			// read properties from file
			Properties lFLVProperties = new Properties();
			lFLVProperties.load(new FileInputStream(new File(lPropertiesFileName)));

			// configure parser with properties
			FLVFileParser lFLVFileParser = new FLVFileParser();
			lFLVFileParser.configure(lFLVProperties);

			// set source for parser
			lFLVFileParser.setReader(new FileReader(new File(lDataFileName)));
			
			// loop to the correct line
			while ((lFLVFileParser.readNextLine() >= 0) && (lLineNr > 1)) {
				lLineNr--;
			}
			
			// print result
			System.out.println(lFLVFileParser.getString(lFieldName));
		}
		catch(Throwable t) {
			// Every failure, including missing arguments, is printed to standard error and not
			// rethrown.
			System.err.println(ExceptionUtil.describe(t));
		}
	}
	
}
