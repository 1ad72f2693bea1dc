/*
 * Unit tests that fix the exact behaviour of the CSV string parser, file parser, writer and column
 * splitter by feeding small in-memory or temporary-file inputs and comparing the arrays, maps or
 * text that come back. Each test builds its own parser or writer. The only shared member is the
 * temporary folder rule, and JUnit creates a fresh test instance, and so a fresh folder, for every
 * test method. The round-trip test writes with CSVFileWriter and reads the same bytes back with
 * CSVFileParser, which ties the writer's escaping to the parser's unescaping.
 */
package org.welrito.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVTest {

	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	@Test
	public void stringParserUnquotesUnescapesAndKeepsEmptyFields() {
		CSVStringParser lParser = new CSVStringParser();
		// The input is "a,b",c\,d\\e,,f: the quoted field keeps its comma, backslash escapes a
		// comma and a backslash, and two adjacent separators give an empty field.
		assertArrayEquals(new String[] {"a,b", "c,d\\e", "", "f"}, lParser.parse("\"a,b\",c\\,d\\\\e,,f"));
		assertArrayEquals(new String[] {"", "b", "c"}, lParser.parse(",b,c"));
		// A lone separator gives two empty fields, so the field count is always the separator
		// count plus one.
		assertArrayEquals(new String[] {"", ""}, lParser.parse(","));
		assertArrayEquals(new String[] {"a", ""}, lParser.parse("a,"));
		assertNull(lParser.parse(null));
		// A line starting with a form feed is also expected to give null rather than fields.
		assertNull(lParser.parse("\fa,b"));

		lParser.setSeparator(';');
		lParser.setQuote('\'');
		lParser.setEscaper('^');
		assertArrayEquals(new String[] {"x;y", "a;b"}, lParser.parse("'x;y';a^;b"));
	}

	@Test
	public void stringParserFindsTheClosingQuoteAfterAnEscapedQuote() {
		CSVStringParser lParser = new CSVStringParser();
		// The input is "say \"hi\"",x: escaped quotes inside a quoted field must not end it early.
		assertArrayEquals(new String[] {"say \"hi\"", "x"}, lParser.parse("\"say \\\"hi\\\"\",x"));
		assertArrayEquals(new String[] {"a\"b", "c"}, lParser.parse("\"a\\\"b\",c"));
		assertArrayEquals(new String[] {"x", "y", "z"}, lParser.parse("x,\"y\",z"));
		assertArrayEquals(new String[] {"a", "b"}, lParser.parse("\"a\",\"b\""));
	}

	@Test
	public void fileParserSkipsCommentsAndEmptyLinesAndKeepsEscapedLineEnds() throws IOException {
		// Physical lines are a comment, a,b, a blank line, and c followed by a backslash-escaped
		// newline, then d,e.
		CSVFileParser lParser = new CSVFileParser(new StringReader("# note\na,b\n\nc\\\nd,e\n"));
		lParser.setSkipEmptyLines(true);
		assertArrayEquals(new String[] {"a", "b"}, lParser.parseNextLine());
		assertArrayEquals(new String[] {"c\nd", "e"}, lParser.parseNextLine());
		// This is 2 after two records, even though the comment, the blank line and the escaped
		// line end took more physical lines.
		assertEquals(2, lParser.getLineNumber());
		assertNull(lParser.parseNextLine());
	}

	@Test
	public void fileParserKeepsEmptyLinesUnlessAsked() throws IOException {
		CSVFileParser lParser = new CSVFileParser(new ByteArrayInputStream("a\r\n\r\n;c\r\nb".getBytes()));
		lParser.setSeparator("\r\n");
		lParser.setComment(';');
		assertEquals("a", lParser.readNextLine());
		// Empty lines are kept because setSkipEmptyLines was not called; the ";c" line is dropped
		// as a comment.
		assertEquals("", lParser.readNextLine());
		assertEquals("b", lParser.readNextLine());
		// The last line "b" has no separator after it and is still returned.
		assertNull(lParser.readNextLine());
	}

	@Test
	public void fileParserGivesHeaderAndRowsAsMaps() throws IOException {
		CSVFileParser lParser = new CSVFileParser(new StringReader("name,age\nbob,3,x\n"));
		lParser.setFirstLineContainsHeader(true);
		assertArrayEquals(new String[] {"name", "age"}, lParser.getHeader());
		// The third value has no header column and is keyed by its zero-based index "2".
		assertEquals(row("bob", "3", "x"), lParser.parseNextLineAsMap());
		assertNull(lParser.parseNextLineAsMap());
	}

	@Test
	public void fileParserTakesTheHeaderAfterACommentLine() throws IOException {
		CSVFileParser lParser = new CSVFileParser(new StringReader("# made by CSVFileWriter.addComment\nname,age\nbob,3\n"));
		lParser.setFirstLineContainsHeader(true);
		assertEquals(row("bob", "3", null), lParser.parseNextLineAsMap());
		assertNull(lParser.parseNextLineAsMap());
	}

	/**
	 * Builds the expected row map; a null pExtra means the row has no third column, so no "2" key
	 * is added.
	 */
	private static Map row(String pName, String pAge, String pExtra) {
		Map lMap = new HashMap();
		lMap.put("name", pName);
		lMap.put("age", pAge);
		if (pExtra != null) lMap.put("2", pExtra);
		return lMap;
	}

	@Test
	public void writtenLinesReadBackToTheSameValues() throws IOException {
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		CSVFileWriter lWriter = new CSVFileWriter(lOut);
		lWriter.setFieldSeparator(';');
		lWriter.addComment(" made by a test");
		String[][] lLines = {{"", "a;b", "c\\d"}, {"line\nbreak", "x"}, {"#tag", "#y"}};
		for (int i = 0; i < lLines.length; i++) {
			for (int j = 0; j < lLines[i].length; j++) {
				lWriter.appendField(lLines[i][j]);
			}
			lWriter.commitLine();
		}
		// A leading '#' is escaped only in the first field of a line, where it would read as a
		// comment. The separator, the backslash and the newline are escaped with a backslash, and
		// the empty first field leaves the line starting with ';'.
		assertEquals("# made by a test\n;a\\;b;c\\\\d\nline\\\nbreak;x\n\\#tag;#y\n", lOut.toString());

		CSVFileParser lParser = new CSVFileParser(new ByteArrayInputStream(lOut.toByteArray()));
		// The field separator is set on the string parser, to match the writer's ';'.
		lParser.getStringParser().setSeparator(';');
		assertArrayEquals(lLines[0], lParser.parseNextLine());
		assertArrayEquals(lLines[1], lParser.parseNextLine());
		assertArrayEquals(lLines[2], lParser.parseNextLine());
		assertNull(lParser.parseNextLine());
	}

	@Test
	public void splitKeepsTheSameRowsInEveryFile() throws IOException {
		// Runs once without and once with a leading comment line, and expects identical output
		// both times, so the comment must neither shift rows nor be copied.
		String[] lComments = {"", "# a comment\n"};
		for (int i = 0; i < lComments.length; i++) {
			File lFile = new File(iFolder.getRoot(), "data.csv");
			Files.writeString(lFile.toPath(), lComments[i] + "a,b,c\nd,e,f,g,h\ni\nj,k,l,m,n\n");
			// The expected output puts fields 0–1, 2–3 and 4 into data.0, data.1 and data.2. Each
			// written field is followed by a separator, and a row with too few fields for a file
			// gives an empty line there: "i" gives "i," in data.0 and empty lines in the other
			// two.
			CSVUtil.splitCSVFileOnColumns(lFile, 4, ',', 2);
			assertEquals("a,b,\nd,e,\ni,\nj,k,\n", read("data.0.csv"));
			assertEquals("c,\nf,g,\n\nl,m,\n", read("data.1.csv"));
			assertEquals("\nh,\n\nn,\n", read("data.2.csv"));
		}
	}

	private String read(String pName) throws IOException {
		return Files.readString(new File(iFolder.getRoot(), pName).toPath());
	}
}
