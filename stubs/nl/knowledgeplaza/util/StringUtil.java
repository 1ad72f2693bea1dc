// Stand-in for the maker's nl.knowledgeplaza.util library, which can't be had: only the member
// that this project calls, written from its callers.
package nl.knowledgeplaza.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * cuts the value at each occurrence of the literal delimiter; empty parts are kept
	 */
	public static String[] tokenizeDelimitedToArray(String pValue, String pDelimiter) {
		List lTokens = new ArrayList();
		int lPreviousIdx = 0;
		int lIdx = pValue.indexOf(pDelimiter);
		while (lIdx >= 0) {
			lTokens.add(pValue.substring(lPreviousIdx, lIdx));
			lPreviousIdx = lIdx + pDelimiter.length();
			lIdx = pValue.indexOf(pDelimiter, lPreviousIdx);
		}
		lTokens.add(pValue.substring(lPreviousIdx));
		return (String[])lTokens.toArray(new String[] {});
	}
}
