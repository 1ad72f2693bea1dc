// Stand-in for the maker's nl.knowledgeplaza.util library, which can't be had: only the members
// that this project calls, written from their callers. It is filled like a java.util.Properties.
package nl.knowledgeplaza.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ConfigurationProperties extends Properties {

	/**
	 * the value of the key, or null
	 */
	public String get(String pKey) {
		return getProperty(pKey);
	}

	/**
	 * every entry whose key starts with the prefix, keyed by the rest of its key
	 */
	public Map getCollection(String pPrefix) {
		Map lMap = new HashMap();
		for (Iterator lIter = stringPropertyNames().iterator(); lIter.hasNext(); ) {
			String lKey = (String)lIter.next();
			if (lKey.startsWith(pPrefix)) {
				lMap.put(lKey.substring(pPrefix.length()), getProperty(lKey));
			}
		}
		return lMap;
	}
}
