package org.welrito.csv;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * CSVUtil contains utility methods
 */
public class CSVUtil {
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

	// Log4J
	private static Category cLog4J = Category.getInstance(CSVStringParser.class.getName());

	/**
	 * given a CSV file with fields and lines and a maximum column count
	 * the file will be chopped vertically and split into multiple files
	 */
	public static void splitCSVFileOnColumns(File file, int postfixLength, char fieldSeparator, int maxColumnCount) throws FileNotFoundException, IOException {
		
		// pre calculate naming
		String lName = file.getAbsolutePath();
		// The last postfixLength characters of the path become the suffix. "data.csv" with 4 gives
		// "data.0.csv", "data.1.csv" and so on.
		String lPostfix = lName.substring(lName.length() - postfixLength);
		lName = lName.substring(0, lName.length() - postfixLength);
		
		// prepare to read
		CSVFileParser lCSVFileParser = new CSVFileParser();
		lCSVFileParser.setReader(new FileReader(file));
		lCSVFileParser.getStringParser().setSeparator(fieldSeparator);
		
		// prepare writers
		List lWriters = new ArrayList();
		
		// read each line and separate fields into appropriate files
		String[] lFields = null;
		while ((lFields = lCSVFileParser.parseNextLine()) != null) {
			cLog4J.debug(file.getName() + ": splitting r" + lCSVFileParser.getLineNumber() + ", fields=" + lFields.length);
			for (int i = 0; i < lFields.length; i++) {
				
				// get or create the writer
				int lIdx = i / maxColumnCount;
				cLog4J.debug(file.getName() + ": splitting r" + lCSVFileParser.getLineNumber() + ", col " + i + " into writer " + lIdx);
				Writer lWriter = null;
				if (lIdx < lWriters.size()) {
					lWriter = (Writer)lWriters.get(lIdx);
				} else {
					lWriter = new FileWriter(new File(lName + "." + lIdx + lPostfix), false);
					lWriters.add(lWriter);
					for (int l = 0; l < lCSVFileParser.getLineNumber() - 1; l++) {
						lWriter.write("\n");
					}
				}
				
				// write the field
				lWriter.write(lFields[i] + fieldSeparator);
			}
			
			// next line on each writer
			for (int i = 0; i < lWriters.size(); i++) {
				Writer lWriter = (Writer)lWriters.get(i);
				// Each file gets a line end per row, even when that row had no columns for it, so
				// the files keep the same row count.
				lWriter.write("\n");
			}
		}
		
		// finalize + close
		for (int i = 0; i < lWriters.size(); i++) {
			Writer lWriter = (Writer)lWriters.get(i);
			lWriter.close();
		}
		lCSVFileParser.getReader().close();
	}
}
