package TransferUtility;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Test helper: starts the JavaFX toolkit once, runs code on its thread and waits for a condition.
 */
public final class FxSupport {

	static {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	public static <T> T onFx(Callable<T> work) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!onFx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + seconds + " s");
			Thread.sleep(100);
		}
	}
}
