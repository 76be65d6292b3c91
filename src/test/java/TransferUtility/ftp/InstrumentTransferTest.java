/*
 * Runs each transfer job against the test instrument server and checks both sides: the rack or
 * message the handler reports and the files under target/test-instrument/A. Handlers start on the
 * FX thread through onFx and are awaited by polling taskActive, as InstrumentSupport.retrieve
 * does. All tests share that one file tree, so tests that write to it (weights to rack-b, settings
 * restores) change what later reads of those files see.
 */
package TransferUtility.ftp;

import static TransferUtility.FxSupport.onFx;
import static TransferUtility.FxSupport.waitFor;
import static TransferUtility.ftp.InstrumentSupport.INSTRUMENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TransferUtility.model.Instrument;
import TransferUtility.model.Rack;
import TransferUtility.model.Tube;
import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transfer jobs against the instrument stand-in, through GetHandler and SendHandler as Main drives them.
 */
class InstrumentTransferTest {

	/**
	 * Expected messages come from the same English bundle and Control the program uses, so the
	 * checks follow the bundle's text.
	 */
	private final ResourceBundle messages = ResourceBundle.getBundle("UIResources", new Locale("en"), new Utf8ResourceBundleControl());

	private SendHandler send(Instrument kjelroc, Rack rack, Boolean settingsIncludingAll) throws Exception {
		SendHandler handler = new SendHandler();
		onFx(() -> {
			handler.initialize(kjelroc, rack);
			// null selects a send of weights; true selects the full settings restore, false the
			// upload of settings.ini alone.
			if (settingsIncludingAll == null) handler.sendTask();
			else handler.sendSettingsTask(settingsIncludingAll);
			return null;
		});
		waitFor(() -> !handler.taskActive.get(), 60);
		return handler;
	}

	private String onInstrument(String file) throws Exception {
		// The instrument's files sit under folder A of the copied tree.
		return Files.readString(INSTRUMENT.resolve("A").resolve(file));
	}

	@Test
	void retrievesTheResultsOfARackAndDate() throws Exception {
		GetHandler handler = InstrumentSupport.retrieve(InstrumentSupport.instrument(), "rack-a");

		Rack rack = handler.getRack();
		// Expects 3 tubes for rack-a on DATE, the first with its tag, weight, result and status R,
		// and message type 1 for success.
		assertEquals(3, rack.getRackSize());
		Tube first = rack.rackTube.get(0);
		assertEquals("Wheat flour", first.getTag());
		assertEquals(0.512, first.getWeight());
		assertEquals(12.34, first.getResult());
		assertEquals("R", first.getTubestatus());
		assertEquals("%N", rack.rackTube.get(2).getResultType());
		assertEquals(1, handler.getMessageType());
		assertEquals(messages.getString("dialog.successfully_retrieved") + " 3 " + messages.getString("dialog.samples_from_kjelroc"), handler.getMessage());
	}

	@Test
	void retrievesTheLogFiles() throws Exception {
		Instrument kjelroc = InstrumentSupport.instrument();
		kjelroc.setLogFile(true);
		try {
			Rack rack = InstrumentSupport.retrieve(kjelroc, "rack-a").getRack();

			// With log files on, the test expects 2 tubes rather than 3, and a log text of the
			// first tube with lines from the instrument's log.
			assertEquals(2, rack.getRackSize());
			String log = rack.rackTube.get(0).writeLogfile().get(0);
			assertTrue(log.contains("Software Version: 2.1.4"), log);
			assertTrue(log.contains("Step 8: Titration Ended"), log);
		} finally {
			// The setting is stored, so it is turned off again for the other tests.
			kjelroc.setLogFile(false);
		}
	}

	@Test
	void sendsTheWeightsToTheRackFolder() throws Exception {
		Instrument kjelroc = InstrumentSupport.instrument();
		kjelroc.setSelectedRack("rack-b");
		Rack rack = new Rack("rack-b", 20);
		// Only tubes 0 and 4 get status W, so the message counts 2 weights; file names count from
		// 1, so index 4 becomes tube5.csv with weight "0.54".
		for (int i : new int[] {0, 4}) {
			rack.rackTube.get(i).setTag("Wheat" + i);
			rack.rackTube.get(i).setWeightFromString("0.5" + i);
			rack.rackTube.get(i).setResultType("%Protein");
			rack.rackTube.get(i).setTubestatus("W");
		}

		SendHandler handler = send(kjelroc, rack, null);

		assertEquals(messages.getString("dialog.successful_sent") + " 2 " + messages.getString("dialog.weights_to_kjelroc"), handler.getMessage());
		String tube5 = onInstrument("w/rack-b/tube5.csv");
		assertTrue(tube5.contains("Tag:;Wheat4;") && tube5.contains("Weight/Volume:;0.54;") && tube5.contains("Rack:;rack-b;"), tube5);
		// tube1.csv holds index 0.
		assertTrue(Files.exists(INSTRUMENT.resolve("A/w/rack-b/tube1.csv")));
	}

	@Test
	void backsUpTheSettingsToAFolder(@TempDir Path folder) throws Exception {
		Instrument kjelroc = InstrumentSupport.instrument();
		// The backup is written to the instrument's d directory, here a temporary folder.
		kjelroc.setdDirectory(folder.toString());
		GetHandler handler = new GetHandler();
		onFx(() -> {
			handler.initialize(kjelroc, null, null);
			handler.getSettingsTask();
			return null;
		});
		waitFor(() -> !handler.taskActive.get(), 60);

		assertEquals(messages.getString("dialog.successful_backup"), handler.getMessage());
		// Expected backup: the four ini files, the language file and each program under addprg.
		for (String file : new String[] {"settings.ini", "userdata.ini", "wifi.ini", "service.ini", "langset0.txt", "addprg/Protein1.prg", "addprg/Ammonia.prg"}) {
			assertTrue(Files.exists(folder.resolve(file)), file);
		}
		assertEquals(onInstrument("settings/settings.ini"), Files.readString(folder.resolve("settings.ini")));
	}

	@Test
	void restoresTheSettingsWithTheirPrograms(@TempDir Path folder) throws Exception {
		// Restore source: settings, wifi and one program; each is expected in its own folder on
		// the instrument, with settings.ini also copied to backup.
		Files.createDirectories(folder.resolve("addprg"));
		Files.writeString(folder.resolve("settings.ini"), "[Instrument]\nName=Restored\n");
		Files.writeString(folder.resolve("wifi.ini"), "[WiFi]\nEnabled=1\n");
		Files.writeString(folder.resolve("addprg/Restored.prg"), "[Program]\nName=Restored\n");
		Instrument kjelroc = InstrumentSupport.instrument();
		kjelroc.setwDirectory(folder.toString());

		SendHandler handler = send(kjelroc, null, true);

		assertEquals(messages.getString("dialog.all_restored"), handler.getMessage());
		assertEquals("[Instrument]\nName=Restored\n", onInstrument("settings/settings.ini"));
		assertEquals("[Instrument]\nName=Restored\n", onInstrument("backup/settings.ini"));
		assertEquals("[WiFi]\nEnabled=1\n", onInstrument("wifi/wifi.ini"));
		assertEquals("[Program]\nName=Restored\n", onInstrument("addprg/Restored.prg"));
	}

	@Test
	void restoreFromAFolderWithoutProgramsEnds(@TempDir Path folder) throws Exception {
		// A folder with only service.ini and no addprg folder is still expected to end with the
		// full-restore message.
		Files.writeString(folder.resolve("service.ini"), "[Service]\nPumpHours=1\n");
		Instrument kjelroc = InstrumentSupport.instrument();
		kjelroc.setwDirectory(folder.toString());

		SendHandler handler = send(kjelroc, null, true);

		assertEquals(messages.getString("dialog.all_restored"), handler.getMessage());
		assertEquals("[Service]\nPumpHours=1\n", onInstrument("service/service.ini"));
	}

	@Test
	void uploadsASettingsIni(@TempDir Path folder) throws Exception {
		Files.writeString(folder.resolve("settings.ini"), "[Instrument]\nName=Uploaded\n");
		Instrument kjelroc = InstrumentSupport.instrument();
		kjelroc.setwDirectory(folder.toString());

		SendHandler handler = send(kjelroc, null, false);

		assertEquals(messages.getString("dialog.successful_restore"), handler.getMessage());
		assertEquals("[Instrument]\nName=Uploaded\n", onInstrument("settings/settings.ini"));
	}

	@Test
	void abortEndsARunningTransfer() throws Exception {
		Instrument kjelroc = InstrumentSupport.instrument();
		// abortHandler is called in the same FX call right after getTask, so the test expects the
		// aborted message and fewer than 10 tubes from rack ERack.
		kjelroc.setSelectedRack("ERack");
		GetHandler handler = new GetHandler();
		onFx(() -> {
			handler.initialize(kjelroc, new Rack(), InstrumentSupport.DATE);
			handler.getTask();
			handler.abortHandler();
			return null;
		});
		waitFor(() -> !handler.taskActive.get(), 60);

		assertEquals(messages.getString("dialog.aborted_transfer"), handler.getMessage());
		assertTrue(handler.getRack().getRackSize() < 10);
	}

	@Test
	void noInstrumentListeningEndsWithNoConnection() throws Exception {
		Instrument kjelroc = InstrumentSupport.instrument();
		kjelroc.setIpAddress("127.0.0.2");			// loopback, where the stand-in doesn't listen
		try {
			GetHandler handler = InstrumentSupport.retrieve(kjelroc, "rack-a");

			assertEquals("FTP: " + messages.getString("error.no_connection"), handler.getMessage());
			// Message type 0 marks the failure, against 1 for a successful retrieval.
			assertEquals(0, handler.getMessageType());
		} finally {
			// The address is stored, so it is put back for the other tests.
			kjelroc.setIpAddress("127.0.0.1");
		}
	}
}
