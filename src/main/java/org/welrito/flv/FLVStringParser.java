/*
 * Keeps an ordered list of column descriptors and the text of the current line. Whenever fields
 * are added or removed or the separator width changes, it lays the columns out one after another
 * by recomputing each start index. Typed getters find a descriptor by 1-based position or by name
 * and let it cut its value from the stored line.
 */
package org.welrito.flv;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Category;

public class FLVStringParser implements Cloneable, Serializable {
	public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";
	private static Category cLog4J = Category.getInstance(FLVStringParser.class.getName());

	// **********************************************************************
	// properties - field
	// **********************************************************************

	public FLVString getField(int idx) {
		// Positions are 1-based, so index 1 is the first field.
		return (FLVString)iFields.get(idx-1);
	}

	public void addField(int idx, FLVString type) {
		// Inserting shifts later fields right, and all start indexes are recomputed.
		iFields.add(idx-1, type);
		setupStartIdx();
	}

	public void addField(FLVString type) {
		addField(iFields.size()+1, type);
	}

	public void removeField(int idx) {
		iFields.remove(idx-1);
		setupStartIdx();
	}

	public void removeField(FLVString type) {
		// Looks the descriptor up by equals; one that is not in the list leads to a remove at
		// index -1, which throws IndexOutOfBoundsException.
		removeField(iFields.indexOf(type)+1);
	}

	public int getFieldCount() {
		return iFields.size();
	}
	
	private List iFields = new ArrayList(); 
	
	// **********************************************************************
	// properties - columnSeparatorWidth
	// **********************************************************************

	public int getColumnSeparatorWidth() {
		return iColumnSeparatorWidth;
	}

	public void setColumnSeparatorWidth(int value) {
		if (value < 0) throw new IllegalArgumentException("ColumnSeparatorWidth must be 0 or higher");
		iColumnSeparatorWidth = value;
		
		// Start indexes are recomputed because every column after the first moves.
		setupStartIdx();
	}
		
	private int iColumnSeparatorWidth = 0;
	
	/**
	 * Lengths 8 and 5 with separator 1 give starts 1 and 10. Only add, remove and separator
	 * changes trigger this, so a later setLength on a field does not move the fields after it.
	 */
	private void setupStartIdx() {
		// assign a start index to all
		int lStartIdx = 1;
		for (int i=0; i<iFields.size(); i++) {
			FLVString lFLVString = (FLVString)iFields.get(i);
			if (cLog4J.isDebugEnabled() && (lFLVString.getStartIdx() != lStartIdx))
				cLog4J.debug(lFLVString.getNameForDebug() + " start = " + lStartIdx);
			lFLVString.setStartIdx(lStartIdx);
			lStartIdx += lFLVString.getLength() + getColumnSeparatorWidth();
		}
	}
	
	// **********************************************************************
	// properties - totalLength
	// **********************************************************************

	public int getTotalLength() {
		int lLength = 0;
		for (int i=0; i<iFields.size(); i++) {
			lLength += ((FLVString)iFields.get(i)).getLength();
		}
		// Separators lie only between columns, so lengths 8 and 5 with width 1 total 8+5+1 = 14.
		lLength += (iFields.size() - 1)*getColumnSeparatorWidth();
		return lLength;
	}
	
	// **********************************************************************
	// properties - data
	// **********************************************************************

	public String getData() {
		return iData;
	}

	public void setData(String value) {
		iData = value;
	}
	
	private String iData = null;
	
	// **********************************************************************
	// METHODS
	// **********************************************************************
	
	public String getString(int idx) {
		// Before any setData call the data is null, and getString then returns null.
		return getField(idx).getString(getData());
	}

	public BigDecimal getNumber(int idx) {
		// Throws ClassCastException when the field at idx is not an FLVNumber.
		return ((FLVNumber)getField(idx)).getNumber(getData());
	}

	public Date getDate(int idx) {
		return ((FLVDate)getField(idx)).getDate(getData());
	}

	public int findIdx(String name) {
		for (int i=1; i<=iFields.size(); i++) {
			FLVString lFLVString = getField(i);
			// Unnamed fields are skipped, and with duplicate names the lowest position wins.
			if (lFLVString.getName() == null) continue;
			if (lFLVString.getName().equals(name)) return i;
		}
		throw new IllegalArgumentException("name not found in field list: " + name);
	}

	public String getString(String name) {
		return getString(findIdx(name));
	}

	public BigDecimal getNumber(String name) {
		return getNumber(findIdx(name));
	}

	public Date getDate(String name) {
		return getDate(findIdx(name));
	}

}
