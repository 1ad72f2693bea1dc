package org.welrito.csv;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Category;

/**
 * CSVFileWriter writes CSV lines to a stream
 */
public class CSVFileWriter {
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

	// Log4J
	private static Category cLog4J = Category.getInstance(CSVStringParser.class.getName());

	/**
	 * constructor 
	 */
	public CSVFileWriter() {
		super();
	}
	public CSVFileWriter(OutputStream pOutputStream) {
		super();
		setOutputStream(pOutputStream);
	}
	
	/**
	 * line separator
	 */
	private String iLineSeparator = "\n";
	public void setLineSeparator(String pSeparator) {
		iLineSeparator = pSeparator; 
	}
	public String getLineSeparator() {
		return iLineSeparator;
	}
	
	/**
	 * comment character
	 */
	private char iComment = '#';
	public void setComment(char pComment) {
		iComment = pComment; 
	}
	public char getComment() {
		return iComment;
	}
	
	/**
	 * field separator
	 */
	private char iFieldSeparator = ',';
	public void setFieldSeparator(char pSeparator) {
		iFieldSeparator = pSeparator; 
	}
	public char getFieldSeparator() {
		return iFieldSeparator;
	}
	
	/**
	 * escaper of special things
	 */
	private char iEscaper = '\\';
	public void setEscaper(char pEscaper) {
		iEscaper = pEscaper; 
	}
	public char getEscaper() {
		return iEscaper;
	}
	
	/**
	 * output stream
	 */
	private OutputStream iOutputStream = null;
	public void setOutputStream(OutputStream pOutputStream) {
		iOutputStream = pOutputStream; 
		setLineNumber(0);
	}
	public OutputStream getOutputStream() {
		return iOutputStream;
	}
	
	/**
	 * the current line number
	 */
	private long iLineNumber = 0;

	public long getLineNumber() {
		return iLineNumber;
	}
	private void setLineNumber(long pLineNumber) {
		iLineNumber = pLineNumber;
	}
	
	
	/**
	 * the current content for the current line
	 */
	StringBuffer iLine = new StringBuffer();
	int iFieldCount = 0;
	
	/**
	 * append a field with the specified value
	 */
	public void appendField(String pValue) throws IOException {
		cLog4J.debug("appending field");
		
		// add separator?
		if (iFieldCount++ > 0) {
			iLine.append(getFieldSeparator());
		}
										
		// escape field separator, line separator and escaper
		String lValue = "";
		// A null value throws NullPointerException here.
		for (int i = 0; i < pValue.length(); i++) {
			// Puts the escaper before escapers, field separators and the first character of each
			// line separator inside the value, matching the escaper count the parser checks. With
			// the defaults, `a,b\c` becomes `a\,b\\c`. Quotes are not escaped. A comment character
			// that starts the line is escaped too, so the parser does not skip the line.
			if ( (pValue.charAt(i) == getEscaper())
			||   (pValue.charAt(i) == getFieldSeparator())
			||   ((iFieldCount == 1) && (i == 0) && (pValue.charAt(i) == getComment()))
			|| ( (i + getLineSeparator().length() <= pValue.length())
			  && (pValue.substring(i, i + getLineSeparator().length()).equals(getLineSeparator()))
			   )
			   ) {
				lValue += getEscaper();
			}
			lValue += pValue.charAt(i);
		}

		// append to current line
		iLine.append(lValue);
	}
	
	/**
	 * signal that the current line should be written and is complete
	 */
	public void commitLine() throws IOException {
		cLog4J.debug("commiting line");
		
		//////////////////
		// can't write if there isn't an outputstream
		//////////////////
		if (iOutputStream == null) {
			throw new NullPointerException("no OutputStream was set");
		}
		
		//////////////////
		// append line separator and write entire line
		//////////////////
		iLine.append(getLineSeparator());
		// Nothing reaches the stream until commit. The bytes use the platform default charset.
		getOutputStream().write(iLine.toString().getBytes());

		//////////////////
		// start a new line buffer
		//////////////////
		iLine = new StringBuffer();
		iFieldCount = 0;

		//////////////////
		// increment line number
		//////////////////
		setLineNumber(getLineNumber() + 1);
	}

	/**
	 * add a comment line
	 */
	public void addComment(String pComment) throws IOException {
		cLog4J.debug("flushing comment");

		//////////////////
		// can't write if there isn't an outputstream
		//////////////////
		if (iOutputStream == null) {
			throw new NullPointerException("no OutputStream was set");
		}
		
		//////////////////
		// write comment character, comment and line separator
		//////////////////
		getOutputStream().write(getComment());
		getOutputStream().write(pComment.getBytes());
		getOutputStream().write(getLineSeparator().getBytes());

		//////////////////
		// increment line number
		//////////////////
		setLineNumber(getLineNumber() + 1);
	}
}
