package TransferUtility.ftp;

import static TransferUtility.FxSupport.onFx;
import static TransferUtility.FxSupport.waitFor;

import TransferUtility.model.Instrument;
import TransferUtility.model.Rack;
import TransferUtility.model.User;

import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.KjelRocStandIn;

/**
 * Test helper: the instrument stand-in on 127.0.0.1 port 21 (started once), an Instrument pointed at it,
 * and the retrieval of results as Main drives GetHandler.
 */
public final class InstrumentSupport {

	public static final Path INSTRUMENT = Paths.get("target", "test-instrument");
	/**
	 * The retrieval date given to GetHandler; the tests expect results in the sample tree for it.
	 */
	public static final String DATE = "20261201";

	static {
		try {
			KjelRocStandIn.start("127.0.0.1", 21, KjelRocStandIn.copySampleTree(INSTRUMENT));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		new User().setLocale("en");
	}

	public static Instrument instrument() {
		Instrument kjelroc = new Instrument();
		kjelroc.configureInstrument();
		kjelroc.setIpAddress("127.0.0.1");
		kjelroc.setLogFile(false);
		kjelroc.setDateformat("EU");
		return kjelroc;
	}

	public static GetHandler retrieve(Instrument kjelroc, String rackName) throws Exception {
		kjelroc.setSelectedRack(rackName);
		GetHandler handler = new GetHandler();
		onFx(() -> {
			handler.initialize(kjelroc, new Rack(), DATE);
			handler.getTask();
			return null;
		});
		// The condition is polled on the FX thread until the task ends.
		waitFor(() -> !handler.taskActive.get(), 60);
		return handler;
	}
}
