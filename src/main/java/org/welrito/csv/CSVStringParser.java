package org.welrito.csv;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * CSVStringParser objects accept a row string and return an array of field strings.
 */
public class CSVStringParser {
	public static final String SOURCECODE_VERSION = "$Revision: 1.8 $";

	// Log4J
	private static Category cLog4J = Category.getInstance(CSVStringParser.class.getName());

	/**
	 * field separator
	 */
	private char iSeparator = ',';
	
	public void setSeparator(char pSeparator) {
		iSeparator = pSeparator;
	}
	
	public char getSeparator() {
		return iSeparator;
	}

	/**
	 * escaper
	 */
	private char iEscaper = '\\';

	public void setEscaper(char pEscaper) {
		iEscaper = pEscaper;
	}

	public char getEscaper() {
		return iEscaper;
	}

	/**
	 * quote
	 */
	private char iQuote = '"';

	public void setQuote(char pQuote) {
		iQuote = pQuote;
	}

	public char getQuote() {
		return iQuote;
	}

	/**
	 * parses a Comma Seperated Record string and returns an array of values
	 */
	public String[] parse(String pCSVString) {
		cLog4J.debug("parsing='" + pCSVString + "'");
		cLog4J.debug("separator='" + getSeparator() + "'");
		cLog4J.debug("escaper='" + getEscaper() + "'");
		
		//////////////////
		// can't parse NULL, results in null
		//////////////////
		if (pCSVString == null) {
			return null;
		}
		
		//////////////////
		// if it starts with a 0x0C (formfeed) then we are finished
		//////////////////
		if ((pCSVString.length() > 0) && pCSVString.charAt(0) == 0x0C) {
			// A leading form feed is treated like the end of input and returns null, so
			// parseNextLine stops there.
			cLog4J.debug("formfeed end found");
			return null;
		}
		
		//////////////////
		// store the fields that were split off
		//////////////////
		List lArrayList = new ArrayList();
		
		//////////////////
		// find first separator
		//////////////////
		char lSeparator = ((pCSVString.length() > 0) && (pCSVString.charAt(0) == getQuote())) ? getQuote() : getSeparator();
		// A field that starts with a quote is closed by the next quote, and the index then moves
		// one past it to where the separator should be. `"a,b",c` splits at 5 and gives `a,b` and
		// `c`.
		int lIdx = pCSVString.indexOf(lSeparator, (lSeparator == getQuote()) ? 1 : 0);
		if ((lIdx > 0) && (lSeparator == getQuote())) {
			lIdx++; 
		}
		// A closing quote as the last character leaves the rest of the text to the trailing-field
		// step.
		if (lIdx >= pCSVString.length()) {
			lIdx = -1;
		}
		int lPreviousIdx = 0;
		
		//////////////////
		// for each separator in the string
		//////////////////
		while (lIdx >= 0) {
			cLog4J.debug("examining separator position=" + lIdx);

			/////////////////////////
			// if the previous part ends with an even number of escape characters, we can use it
			/////////////////////////
			int lEscaperCount = 0;
			// For quoted fields the escapers are counted before the closing quote, not before the
			// separator.
			int lEscaperIdx = lIdx - 1 - ((lSeparator == getQuote()) ? 1 : 0);
			while ((lEscaperIdx >= 0) && (pCSVString.charAt(lEscaperIdx) == getEscaper())) {
				lEscaperCount++;  
				lEscaperIdx--;
			}
			cLog4J.debug("preceeding escaper count =" + lEscaperCount + "/" + lEscaperCount % 1);
			// With an odd count no split happens and lPreviousIdx stays put, so the field runs on
			// to a later separator.
			if (lEscaperCount % 2 == 0) {
				cLog4J.debug("splitting at position=" + lIdx);

				//////////////////
				// get field, unescape it, unquote it
				//////////////////
				String lField = unescape(pCSVString.substring(lPreviousIdx, lIdx));
				cLog4J.debug("preliminary field " + (lArrayList.size() - 1) + "='" + lField + "'");
				if ((lField.length() >= 2) && (lField.charAt(0) == getQuote()) && (lField.charAt(lField.length() - 1) == getQuote())) {
					lField = lField.substring(1, lField.length() - 1); 
					cLog4J.debug("field is quoted, unquoting");
				}

				// add to array
				lArrayList.add(lField);
				cLog4J.debug("field " + (lArrayList.size() - 1) + "='" + lField + "'");

				// store index
				lPreviousIdx = lIdx + 1;
			}
			lSeparator = ((lPreviousIdx < pCSVString.length() - 1) && (pCSVString.charAt(lPreviousIdx) == getQuote())) ? getQuote() : getSeparator();
			// A closing quote is sought right behind an escaped quote, or behind the opening quote
			// after a split.
			lIdx = pCSVString.indexOf(lSeparator, (lSeparator == getQuote()) ? Math.max(lIdx, lPreviousIdx + 1) : lIdx + 1);
			if ((lIdx > 0) && (lSeparator == getQuote())) {
				lIdx++; 
			}
			if (lIdx >= pCSVString.length()) {
				lIdx = -1;
			}
		}
		
		//////////////////
		// string left?
		//////////////////
		if (lIdx < pCSVString.length() - 1) {
			// get field, unescape it, unquote it
			String lField = unescape(pCSVString.substring(lPreviousIdx, pCSVString.length()));
			cLog4J.debug("preliminary field " + (lArrayList.size() - 1) + "='" + lField + "'");
			if ((lField.length() >= 2) && (lField.charAt(0) == getQuote()) && (lField.charAt(lField.length() - 1) == getQuote())) {
				lField = lField.substring(1, lField.length() - 1); 
				cLog4J.debug("field is quoted, unquoting");
			}

			// add to array
			lArrayList.add(lField);
			cLog4J.debug("field " + (lArrayList.size() - 1) + "='" + lField + "'");
		}
		
		//////////////////
		// return the value
		//////////////////
		return (String[])lArrayList.toArray(new String[] {});
	}

	/**
	 * unescapes a string
	 */
	private String unescape(String pEscapedString) {
		//////////////////
		// localize
		//////////////////
		StringBuffer lStringBuffer = new StringBuffer();

		//////////////////
		// copy the parts between the escapers, skipping each escaper
		//////////////////
		cLog4J.debug("unescaping '" + pEscapedString + "'");
		int lIdx = pEscapedString.indexOf(getEscaper());
		cLog4J.debug("escaper position=" + lIdx);
		int lPreviousIdx = 0;
		while (lIdx >= 0) {
			lStringBuffer.append(pEscapedString.substring(lPreviousIdx, lIdx));
			lPreviousIdx = lIdx + 1;
			// Searching from two past the escaper keeps the escaped character literally, so
			// `a\,b\\c` becomes `a,b\c`. A lone trailing escaper is dropped.
			lIdx = pEscapedString.indexOf(getEscaper(), lIdx + 2);
			cLog4J.debug("escaper position=" + lIdx);
		}
		if (lIdx < pEscapedString.length() - 1) {
			lStringBuffer.append(pEscapedString.substring(lPreviousIdx, pEscapedString.length()));
		}

		//////////////////
		// done
		//////////////////
		return lStringBuffer.toString();
	}
}
