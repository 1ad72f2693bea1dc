// Stand-in for the maker's nl.knowledgeplaza.util library, which can't be had: only the member
// that this project calls, written from its caller.
package nl.knowledgeplaza.util;

public class ExceptionUtil {

	/**
	 * class, message and the place where the throwable was raised
	 */
	public static String describe(Throwable pThrowable) {
		StackTraceElement[] lStackTrace = pThrowable.getStackTrace();
		return pThrowable.toString() + (lStackTrace.length > 0 ? " at " + lStackTrace[0] : "");
	}
}
