/*
 * Unit tests for fixed-length records: string, implied-decimal number and formatted date fields
 * are added to a string or file parser, data is fed in, and values are read back by one-based
 * position or by name. The file-parser tests cover names taken from a header line, line-separator
 * and file-terminator widths, refusal of a short last record, and layouts loaded from plain
 * Properties or prefixed ConfigurationProperties. They also run the command-line entry point with
 * stdout and stderr captured. The shared LAYOUT and DATA constants serve the configuration and
 * command-line tests.
 */
package org.welrito.flv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FLVTest {

	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	private static Date date(int pYear, int pMonth, int pDay) {
		// Callers pass a one-based month while GregorianCalendar counts months from zero, hence
		// the minus one.
		return new GregorianCalendar(pYear, pMonth - 1, pDay).getTime();
	}

	@Test
	public void stringParserReadsFieldsByIndexAndName() {
		FLVStringParser lParser = new FLVStringParser();
		lParser.addField(new FLVString("name", 5));
		lParser.addField(new FLVNumber("amount", 6, 2));
		lParser.addField(new FLVDate("date", "yyyyMMdd"));
		lParser.setColumnSeparatorWidth(1);
		// Widths are 5, 6 and 8 with one separator character between columns: "bob  ", " ",
		// "001234", " ", "20260102"; with two decimals 001234 reads as 12.34.
		lParser.setData("bob   001234 20260102");
		assertEquals("bob  ", lParser.getString(1));
		assertEquals(new BigDecimal("12.34"), lParser.getNumber("amount"));
		assertEquals(date(2026, 1, 2), lParser.getDate(3));

		// Removes the second field, so the date now follows the name directly after one separator,
		// and a lookup of the removed name must throw.
		lParser.removeField(2);
		lParser.setData("bob   20260102");
		assertEquals(date(2026, 1, 2), lParser.getDate("date"));
		try {
			lParser.getString("amount");
			fail("an unknown field name must be refused");
		}
		catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void fileParserNamesFieldsFromTheHeaderAndReadsEachRecord() throws IOException {
		FLVFileParser lParser = new FLVFileParser(new StringReader("NAME AMT\nbob  012\nann  034\n"));
		lParser.addField(new FLVString(5));
		lParser.addField(new FLVNumber(3));
		lParser.setFirstLineContainsHeader(true);
		// The value is the characters taken by the record: 5 + 3 field characters + 1 newline = 9.
		// The header line was consumed before this count and gave the names "NAME" and "AMT"
		// without padding.
		assertEquals(9, lParser.readNextLine());
		assertEquals("AMT", lParser.getHeader(2));
		assertEquals("bob  ", lParser.getString("NAME"));
		assertEquals(9, lParser.readNextLine());
		assertEquals(new BigDecimal("34"), lParser.getNumber("AMT"));
		// -1 signals that no record is left.
		assertEquals(-1, lParser.readNextLine());
	}

	@Test
	public void fileParserStopsAtTheTerminatorAndRefusesAShortRecord() throws IOException {
		FLVFileParser lParser = new FLVFileParser(new StringReader("bob  012\r\n\u001a"));
		lParser.addField(new FLVString(5));
		lParser.addField(new FLVNumber(3));
		lParser.setLineSeparatorWidth(2);
		lParser.setFileTerminatorWidth(1);
		assertEquals(10, lParser.readNextLine());
		assertEquals(-1, lParser.readNextLine());

		// Swaps in new input and keeps the field layout; "ann" is shorter than the 8-character
		// record and must raise IllegalStateException.
		lParser.setReader(new StringReader("bob  012\r\nann"));
		assertEquals(10, lParser.readNextLine());
		try {
			lParser.readNextLine();
			fail("a short last record must be refused");
		}
		catch (IllegalStateException e) {
			// expected
		}
	}

	// the fields are laid out by the integer order of N, 10 after 2
	private static final String LAYOUT = "lineSeparatorWidth=2\nfirstLineContainsHeader=true\ncolumnSeparatorWidth=1\n"
		+ "fields.10=date;name=date;format=ddMMMyyyy;locale=de\n"
		+ "fields.2=number,length=5,numberOfDecimals=2\n"
		+ "fields.1=string|name=name|length=4\n";
	/**
	 * Each line is 4 + 1 + 5 + 1 + 9 = 20 characters plus \r\n, so a record returns 22. The number
	 * field has no name in LAYOUT and takes "AMNT" from the header, and the date is nine
	 * characters in the German month format.
	 */
	private static final String DATA = "NAME AMNT  DATE     \r\nbob  01234 02Mai2026\r\nann  00050 31Dez2025\r\n";

	private static void assertConfigured(FLVFileParser pParser) throws IOException {
		// The layout comes only from configuration; the data is supplied here.
		pParser.setReader(new StringReader(DATA));
		assertEquals(22, pParser.readNextLine());
		assertEquals("bob ", pParser.getString("name"));
		assertEquals(new BigDecimal("12.34"), pParser.getNumber("AMNT"));
		assertEquals(date(2026, 5, 2), pParser.getDate("date"));
	}

	@Test
	public void configureFromProperties() throws IOException {
		Properties lProperties = new Properties();
		lProperties.load(new StringReader(LAYOUT));
		FLVFileParser lParser = new FLVFileParser();
		lParser.configure(lProperties);
		assertConfigured(lParser);
	}

	@Test
	public void configureFromConfigurationProperties() throws IOException {
		ConfigurationProperties lProperties = new ConfigurationProperties();
		// "(?m)^" matches at the start of every line, so each layout key gets the
		// org.welrito.flv.bank. prefix, which configure is expected to resolve from "bank".
		lProperties.load(new StringReader(LAYOUT.replaceAll("(?m)^", "org.welrito.flv.bank.")));
		FLVFileParser lParser = new FLVFileParser();
		lParser.configure(lProperties, "bank");
		assertConfigured(lParser);
	}

	@Test
	public void commandLinePrintsTheFieldOrTheError() throws IOException {
		File lData = iFolder.newFile("data.flv");
		Files.writeString(lData.toPath(), DATA);
		File lLayout = iFolder.newFile("layout.properties");
		Files.writeString(lLayout.toPath(), LAYOUT);

		// Arguments are data file, layout file, record number and field name. Record 2 counts
		// after the header, so "ann " is printed.
		assertEquals("ann \n", runMain(lData, lLayout, "2", "name")[0]);
		String[] lOutput = runMain(lData, lLayout, "2", "nosuchfield");
		// An unknown name prints nothing on stdout and reports the exception on stderr.
		assertEquals("", lOutput[0]);
		assertTrue(lOutput[1], lOutput[1].contains("IllegalArgumentException: name not found in field list: nosuchfield"));
	}

	private static String[] runMain(File pData, File pLayout, String pLineNr, String pFieldName) {
		PrintStream lOut = System.out;
		PrintStream lErr = System.err;
		ByteArrayOutputStream lNewOut = new ByteArrayOutputStream();
		ByteArrayOutputStream lNewErr = new ByteArrayOutputStream();
		// The finally block restores the real streams even if main throws, so later tests do not
		// write into these buffers. Auto-flush makes sure all output has reached the buffers
		// before they are read.
		try {
			System.setOut(new PrintStream(lNewOut, true));
			System.setErr(new PrintStream(lNewErr, true));
			FLVFileParser.main(new String[] {pData.getPath(), pLayout.getPath(), pLineNr, pFieldName});
		}
		finally {
			System.setOut(lOut);
			System.setErr(lErr);
		}
		return new String[] {lNewOut.toString(), lNewErr.toString()};
	}
}
