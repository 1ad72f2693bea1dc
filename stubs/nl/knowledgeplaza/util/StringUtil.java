// Stand-in for the maker's nl.knowledgeplaza.util library, which can't be had: only the member
// that this project calls, written from its callers.
package nl.knowledgeplaza.util;

import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * cuts the value at each occurrence of the literal delimiter; empty parts are kept
	 */
	public static String[] tokenizeDelimitedToArray(String pValue, String pDelimiter) {
		return pValue.split(Pattern.quote(pDelimiter), -1);
	}
}
