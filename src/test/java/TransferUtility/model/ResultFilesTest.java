/*
 * These tests cover what happens to a rack retrieved from the instrument: CSV export with and
 * without log data, a signed file read back into an empty Rack, and a printable GridPane report.
 * Each test builds its instrument and rack with InstrumentSupport and writes into the JUnit
 * temporary folder, so no test depends on files left by another.
 */
package TransferUtility.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TransferUtility.ftp.InstrumentSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What is done with retrieved results: saving them as CSV, signing and loading them, printing them.
 */
class ResultFilesTest {

	@TempDir
	Path folder;

	@Test
	void savesResultsAsCsv() throws Exception {
		Instrument kjelroc = InstrumentSupport.instrument();
		Rack rack = InstrumentSupport.retrieve(kjelroc, "rack-a").getRack();
		Path csv = folder.resolve("results.csv");

		rack.writeResultsToFilesystem(kjelroc, csv.toString());

		List<String> lines = Files.readAllLines(csv);
		// There is one header line plus one row per tube, and rack-a holds three tubes.
		assertEquals(4, lines.size());
		assertTrue(lines.get(0).startsWith("\"Tag\",\"ID\",\"Rack\",\"Tube\"") && !lines.get(0).contains("SW Version"), lines.get(0));
		assertTrue(lines.get(1).startsWith("\"Wheat flour\",\"1764572400001PC\",\"rack-a\",\"1\",\"0.512\",\"%Protein\",\"6.25\""), lines.get(1));
		assertTrue(lines.get(3).startsWith("\"Oat flakes\""), lines.get(3));
		// With logging off, no log file is written next to the CSV file.
		assertTrue(Files.notExists(folder.resolve("results.txt")));
	}

	@Test
	void savesLogFilesBesideTheResults() throws Exception {
		Instrument kjelroc = InstrumentSupport.instrument();
		// Logging is switched off again in the finally block, so the flag does not stay on even if
		// writing throws.
		kjelroc.setLogFile(true);
		try {
			Rack rack = InstrumentSupport.retrieve(kjelroc, "rack-a").getRack();

			rack.writeResultsToFilesystem(kjelroc, folder.resolve("log.csv").toString());
		} finally {
			kjelroc.setLogFile(false);
		}

		String csv = Files.readString(folder.resolve("log.csv"));
		assertTrue(csv.startsWith("\"Tag\",\"ID\"") && csv.contains(",\"SW Version\",\"Log Actions\"\n\"Wheat flour\""), csv);
		assertTrue(csv.contains("\"2.1.4\",\"Analysis Started: 09:07:00") && csv.contains("\n\"Rye flour\""), csv);
		// The log file takes the CSV file's name with a .txt extension, so log.csv produces
		// log.txt.
		String log = Files.readString(folder.resolve("log.txt"));
		assertTrue(log.contains("LOGFILE - Tube: 1;") && log.contains("LOGFILE - Tube: 2;") && log.contains("Step 5: Steam: 4 min"), log);
	}

	@Test
	void signedResultsComeBackWithTheirSignature() throws Exception {
		Rack rack = InstrumentSupport.retrieve(InstrumentSupport.instrument(), "rack-a").getRack();
		// The User is never passed to the rack, yet the signature names anna, so the test relies
		// on setUser changing state that the signing step reads.
		new User().setUser("anna");
		Path signed = folder.resolve("signed.dat");

		assertTrue(rack.writeSignedResultsToFilesystem(signed.toString()));
		Rack loaded = new Rack();
		String signature = loaded.readSignedResultsFromFilesystem(signed.toString());

		assertTrue(signature.startsWith("signed by anna\n" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())), signature);
		assertEquals(3, loaded.getRackSize());
		assertEquals("rack-a", loaded.getRackName());
		assertEquals("Wheat flour", loaded.rackTube.get(0).getTag());
		assertEquals(10.87, loaded.rackTube.get(1).getResult());
		assertEquals("Oat flakes", loaded.rackTube.get(2).getTag());

		Files.writeString(folder.resolve("other.dat"), "Tag:;Wheat;");
		// A file that is not in the signed format reads back as the placeholder "-\r\n-" and does
		// not throw.
		assertEquals("-\r\n-", new Rack().readSignedResultsFromFilesystem(folder.resolve("other.dat").toString()));
	}

	@Test
	void printedResultsHoldHeaderUserAndARowPerTube() throws Exception {
		Rack rack = InstrumentSupport.retrieve(InstrumentSupport.instrument(), "rack-a").getRack();
		User user = new User();
		user.setUser("anna");

		GridPane page = rack.gridpaneResults(user);

		assertEquals("KjelROC analysis report", text(page, 0, 0));
		assertEquals("User name: anna", text(page, 7, 1));
		assertEquals("Tube", text(page, 0, 2));
		assertTrue(text(page, 1, 3).startsWith("Wheat flour"));
		assertTrue(text(page, 9, 5).startsWith("2.15 %N - OK"));
		// The count is 3 header cells, plus 10 column headings, plus 10 cells for each of the 3
		// tubes, which gives 43 children.
		assertEquals(3 + 10 + 3 * 10, page.getChildren().size());
	}

	/**
	 * This finds the TextField at the given column and row, or returns null if none is there. It
	 * assumes that every child of the grid is a TextField.
	 */
	private static String text(GridPane page, int column, int row) {
		for (Node node : page.getChildren()) {
			if (GridPane.getColumnIndex(node) == column && GridPane.getRowIndex(node) == row) return ((TextField) node).getText();
		}
		return null;
	}
}
