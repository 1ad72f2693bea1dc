package org.welrito.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * CSVFileParser reads CSV lines from a stream and parses them using CSVStringParser
 */
public class CSVFileParser {
	public static final String SOURCECODE_VERSION = "$Revision: 1.10 $";

	// Log4J
	private static Category cLog4J = Category.getInstance(CSVStringParser.class.getName());

	/**
	 * constructor 
	 */
	public CSVFileParser() {
		super();
	}
	public CSVFileParser(InputStream pInputStream) {
		super();
		setInputStream(pInputStream);
	}
	public CSVFileParser(Reader pReader) {
		super();
		setReader(pReader);
	}
	
	/**
	 * separator
	 */
	private String iSeparator = "\n";
	public void setSeparator(String pSeparator) {
		iSeparator = pSeparator; 
	}
	public String getSeparator() {
		return iSeparator;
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
	 * reader
	 */
	private Reader iReader = null;
	public void setReader(Reader pReader) {
		iReader = pReader; 
		// Restarting at zero makes the next line read count as the first one again for header
		// detection.
		setLineNumber(0);
	}
	public Reader getReader() {
		return iReader;
	}
	public void setInputStream(InputStream pInputStream) {
		// InputStreamReader decodes with the platform default charset.
		setReader(new InputStreamReader(pInputStream));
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
	
	// embedded string parser
	CSVStringParser iCSVStringParser = new CSVStringParser();

	/**
	 * the string parser that is used
	 */
	public CSVStringParser getStringParser() {
		return iCSVStringParser;
	}

	/**
	 * flag specifying that the first line contains header information 
	 */
	private boolean iFirstDatalineContainsHeader = false;
	public void setFirstLineContainsHeader(boolean pFirstDatalineContainsHeader) {
		iFirstDatalineContainsHeader = pFirstDatalineContainsHeader;
	}
	public boolean getFirstLineContainsHeader() {
		return iFirstDatalineContainsHeader; 
	}
	
	/**
	 * the header
	 */
	private String[] iHeader = null;
		
	/**
	 * true if empty lines must be skipped (common is false)
	 */
	private boolean iSkipEmptyLines = false;
	public void setSkipEmptyLines(boolean pSkipEmptyLines) {
		iSkipEmptyLines = pSkipEmptyLines;
	}
	public boolean getSkipEmptyLines() {
		return iSkipEmptyLines;
	}
	
	/**
	 * reads a line and returns it as a string
	 * (doesn't do the string-parsing) 
	 */
	public String readNextLine() throws IOException {
		cLog4J.debug("reading next line");
		
		//////////////////
		// can't read if there isn't an inputstream
		//////////////////
		if (getReader() == null) {
			throw new NullPointerException("no inputstream was set");
		}
		
		//////////////////
		// read characters until the separator
		//////////////////
		String lString = null;
		StringBuffer lStringBuffer = new StringBuffer();
		while (true) {
			
			//////////////////
			// get read char from reader, check for EOF
			//////////////////
			int lChar = getReader().read();
			if (lChar == -1) {
				cLog4J.debug("EOF found");
				// An empty buffer at end of input gives null, which callers take as the end. A
				// last line without a trailing separator is still returned.
				if (lStringBuffer.length() > 0) {
					lString = lStringBuffer.toString();
				}
				break;
			}
			lStringBuffer.append((char)lChar);
			lString = lStringBuffer.toString();
			
			//////////////////
			// no separator found yet? then continue
			//////////////////
			if (lString.endsWith(getSeparator()) == false) {
				continue;
			}
			
			
			//////////////////
			// there is the separator, but is it escaped? then continue
			//////////////////
			int lEscaperCount = 0;
			// Counts the escapers directly before the separator. An even count means a real line
			// end. With separator "\n", `a\\` plus a newline ends the line, while `a\` plus a
			// newline keeps reading and keeps the newline in the text.
			while ((lString.length() > getSeparator().length() + lEscaperCount) && (lString.charAt(lString.length() - getSeparator().length() - lEscaperCount - 1) == getStringParser().getEscaper())) {
				lEscaperCount++;
			}
			// Escapers stay in the returned text and only the separator itself is removed.
			// Unescaping is left to the string parser.
			if (lEscaperCount % 2 == 0) {
				cLog4J.debug("line separator found");
				
				// remove the separator from the string
				lString = lString.substring(0, lString.length() - getSeparator().length());
				
				// break out of the loop
				break;
			}
		}
		
		//////////////////
		// if it starts with the comment character, or it must be skipped, read next line
		//////////////////
		if ( (lString != null) && (lString.length() > 0) && (lString.charAt(0) == getComment())
		|| ( (lString != null) && (lString.trim().length() == 0) && (getSkipEmptyLines()) )
		   ) {
			cLog4J.debug("skipping comment or empty line: '" + lString + "'");
		    // Skipped comment and blank lines are not counted, so the line number counts the lines
		    // handed back. Whitespace-only lines count as blank when skipping is on.
		    lString = readNextLine();
		} else {
			cLog4J.debug("read line='" + lString + "'");
			// increment line number
			setLineNumber(getLineNumber() + 1);
		}

	    // done
	    return lString;
	}

	/**
	 * gets the header
	 */
	public String[] getHeader() throws IOException {
		// Reads the header only before any line has been read. Otherwise it returns the stored
		// header, which is null when the header flag is off.
		if ((getLineNumber() < 1) && (iFirstDatalineContainsHeader)) {
			iHeader = iCSVStringParser.parse(readNextLine());
		}
		return iHeader;
	}
	
	/**
	 * parses the next line and returns a string array containing the values
	 */
	public String[] parseNextLine() throws IOException {
		String[] lFields = iCSVStringParser.parse(readNextLine());

		// eof found?
		if (lFields == null) {
			return null;
		}

		// first time the header needs to be read?
		if ((getLineNumber() == 1) && (iFirstDatalineContainsHeader)) {
			// A line number of 1 here means this read took the first line handed back. After
			// getHeader the count is already past 1, so the header is not read twice.
			iHeader = lFields;
			// read next line
			lFields = iCSVStringParser.parse(readNextLine());
		}
		
		// finished
		return lFields;
	}
	
	
	/**
	 * parses the next line and returns a map containing the values
	 * the keys are the header's names if the first line has been specified as a header,
	 * else the field indexes
	 */
	public Map parseNextLineAsMap() throws IOException {
		String[] lFields = parseNextLine();

		// eof found?
		if (lFields == null) {
			return null;
		}
		
		// put fields in map
		Map lMap = new HashMap();
		for (int i = 0; i < lFields.length; i++) {
			String lFieldName = "" + i;
			try {
				if (iHeader != null) {
					lFieldName = iHeader[i];
				}
			}
			catch (ArrayIndexOutOfBoundsException lException) {
				// ignore exception
			}
			// Columns past the header's length use their index as key, for example "4". Duplicate
			// header names keep the value of the last such column.
			lMap.put(lFieldName, lFields[i]);
		}
			
		return lMap;
	}
}
