/*
 * Runs Principal.main end to end on small text files and checks the PDF it writes. Each test
 * writes UTF-8 lines to a JUnit temporary folder, calls main with the input path, the output
 * directory, a report name and an optional yyyyMMdd date, then reads the PDF back page by page
 * with iText. It also reads the status file pdf.out left in the output directory. The helpers
 * share the in and out paths set before each test, and pages expects the PDF in a subdirectory
 * named after the date.
 */
package textPDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrincipalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String in;
	String out;

	@Before
	public void setUp() {
		in = tmp.getRoot() + File.separator + "in.txt";
		// out ends with a separator so file names and date directories can be appended directly.
		out = tmp.getRoot() + File.separator;
	}

	void write(String... lines) throws Exception {
		Files.write(new File(in).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	String status() throws Exception {
		return new String(Files.readAllBytes(new File(out + "pdf.out").toPath()), StandardCharsets.UTF_8);
	}

	// Status left by a run that starts with pdf.out holding "OK".
	String statusAfter(String... args) throws Exception {
		// Seeding "OK" lets a failure show up, since a failing run is expected to leave pdf.out
		// empty.
		Files.write(new File(out + "pdf.out").toPath(), "OK".getBytes());
		Principal.main(args);
		return status();
	}

	// Text of each page of the PDF, one entry per page.
	List<String> pages(String fecha, String name) throws Exception {
		PdfReader reader = new PdfReader(out + fecha + File.separator + name + ".pdf");
		List<String> pages = new ArrayList<String>();
		// iText numbers pages from 1, so the loop runs up to getNumberOfPages inclusive.
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			pages.add(PdfTextExtractor.getTextFromPage(reader, i));
		}
		reader.close();
		return pages;
	}

	// Non-blank lines of a page, trimmed.
	static List<String> lines(String page) {
		List<String> lines = new ArrayList<String>();
		for (String l : page.split("\n")) {
			if (!l.trim().isEmpty()) {
				lines.add(l.trim());
			}
		}
		return lines;
	}

	@Test
	public void convierteTextoAPdf() throws Exception {
		// The first input line is the header and must not appear in the body; the second run with
		// the same name checks that the PDF is replaced, so "uno" is gone.
		write("<ln>10</ln>CABECERA", "uno", "dos");
		Principal.main(new String[] { in, out, "report", "20261201" });
		String text = pages("20261201", "report").get(0);
		assertTrue(text.contains("uno") && text.contains("dos"));
		assertFalse(text.contains("CABECERA"));
		assertEquals("OK", status());

		write("CABECERA", "tres");
		Principal.main(new String[] { in, out, "report", "20261201" });
		text = pages("20261201", "report").get(0);
		assertTrue(text.contains("tres"));
		assertFalse(text.contains("uno"));
	}

	@Test
	public void fechaDeCierre() throws Exception {
		write("CABECERA", "uno");
		String hoy = new SimpleDateFormat("yyyyMMdd").format(new Date());
		Principal.main(new String[] { in, out, "a", "20261201" });
		assertTrue(new File(out + "20261201" + File.separator + "a.pdf").isFile());
		// Month 13 is not a valid date, so the file is expected under today's date, as when the
		// date is omitted.
		Principal.main(new String[] { in, out, "b", "20261345" });
		assertTrue(new File(out + hoy + File.separator + "b.pdf").isFile());
		Principal.main(new String[] { in, out, "c" });
		assertTrue(new File(out + hoy + File.separator + "c.pdf").isFile());
	}

	@Test
	public void paginasYPie() throws Exception {
		// A <FORMFEED> line starts a new page and the line after it is dropped like the first
		// header. With <pie>2</pie> the footer reads "Página 2 de 2" and appears only on the last
		// page.
		write("<pie>2</pie>CABECERA", "uno", "<FORMFEED>", "CABECERA2", "dos");
		Principal.main(new String[] { in, out, "pie2", "20261201" });
		List<String> pages = pages("20261201", "pie2");
		assertEquals(2, pages.size());
		assertEquals(Arrays.asList("uno"), lines(pages.get(0)));
		assertEquals(Arrays.asList("dos", "P\u00e1gina 2 de 2"), lines(pages.get(1)));

		// The default page holds 62 lines: 60 lines and the header fit on the first page.
		List<String> input = new ArrayList<String>(Arrays.asList("CABECERA"));
		for (int i = 1; i <= 60; i++) {
			input.add("linea" + i);
		}
		input.addAll(Arrays.asList("<FORMFEED>", "CABECERA2", "fin"));
		write(input.toArray(new String[0]));
		Principal.main(new String[] { in, out, "pie1", "20261201" });
		pages = pages("20261201", "pie1");
		assertEquals(2, pages.size());
		// The first page carries no footer; the default footer on the last page is the page total.
		assertEquals(60, lines(pages.get(0)).size());
		assertEquals(Arrays.asList("fin", "Total de P\u00e1ginas del listado : 2"), lines(pages.get(1)));
	}

	@Test
	public void tagsEnLinea() throws Exception {
		// Tags and their contents are removed from the text, while a lone "<" that opens no tag is
		// printed as is.
		write("CABECERA", "a<st>1</st>b<pTab>5</pTab>", "x<st>1</st>y<st>0</st>z", "a < b");
		Principal.main(new String[] { in, out, "tags", "20261201" });
		assertEquals(Arrays.asList("ab", "xyz", "a < b", "Total de P\u00e1ginas del listado : 1"),
				lines(pages("20261201", "tags").get(0)));
	}

	@Test
	public void saltoDePaginaPorLimite() throws Exception {
		// With <ln>5</ln>, the expected split of ten lines is 3, 4 and 3: the first page holds
		// three body lines and later pages hold four.
		write("<ln>5</ln>HEADER", "L01", "L02", "L03", "L04", "L05", "L06", "L07", "L08", "L09", "L10");
		Principal.main(new String[] { in, out, "largo", "20261201" });
		List<String> pages = pages("20261201", "largo");
		String pie = "Total de P\u00e1ginas del listado : 3";
		assertEquals(3, pages.size());
		assertEquals(Arrays.asList("L01", "L02", "L03"), lines(pages.get(0)));
		assertEquals(Arrays.asList("L04", "L05", "L06", "L07"), lines(pages.get(1)));
		assertEquals(Arrays.asList("L08", "L09", "L10", pie), lines(pages.get(2)));
		// The footer is right-aligned in a field of 100 characters and ends the page text.
		assertTrue(pages.get(2).endsWith(String.format("%100s", pie)));
	}

	@Test
	public void fallas() throws Exception {
		// Failures are appended to TextPDF.log under the MOAPROJ directory, so the test compares
		// its size before and after.
		File log = new File(System.getenv("MOAPROJ") + File.separator + "post" + File.separator + "TextPDF.log");
		log.getParentFile().mkdirs();
		long antes = log.length();
		write("CABECERA", "uno");
		// Giving only the input path and output directory counts as a failure.
		assertEquals("", statusAfter(in, out));
		assertTrue(log.length() > antes);
		// A missing input file and an empty report name each leave an empty status.
		assertEquals("", statusAfter(in + ".no", out, "x", "20261201"));
		assertEquals("", statusAfter(in, out, "", "20261201"));
	}
}
