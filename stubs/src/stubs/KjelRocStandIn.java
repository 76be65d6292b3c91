/*
 * STAND-IN for the KjelROC instrument: it is not the instrument, only its FTP part, for trying and
 * testing the KjelROC Transfer Utility without a device. Apache FtpServer serves a copy of the sample
 * instrument tree of stubs/instrument to the login the program uses (Instrument.getUserName/getUserLogin).
 */
package stubs;

import TransferUtility.model.Instrument;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class KjelRocStandIn {

	public static final Path SAMPLE_TREE = Paths.get("stubs", "instrument");

	/**
	 * Makes a fresh copy of the sample instrument tree in the given folder.
	 */
	public static Path copySampleTree(Path target) throws IOException {
		if (Files.exists(target)) {
			try (Stream<Path> old = Files.walk(target)) {
				for (Path path : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			}
		}
		try (Stream<Path> sample = Files.walk(SAMPLE_TREE)) {
			for (Path path : (Iterable<Path>) sample::iterator) {
				Path copy = target.resolve(SAMPLE_TREE.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(copy);
				} else if (!path.getFileName().toString().equals(".gitkeep")) {
					Files.copy(path, copy);
				}
			}
		}
		return target;
	}

	/**
	 * Starts an FTP server on the address and port that serves the folder to the instrument's service login.
	 */
	public static FtpServer start(String address, int port, Path home) throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(address);
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());

		Instrument kjelroc = new Instrument();
		BaseUser service = new BaseUser();
		service.setName(kjelroc.getUserName());
		service.setPassword(kjelroc.getUserLogin());
		service.setHomeDirectory(home.toAbsolutePath().toString());
		service.setAuthorities(List.of(new WritePermission()));
		serverFactory.getUserManager().save(service);

		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Path home = copySampleTree(Paths.get("target", "instrument"));
		start("127.0.0.1", 21, home);
		System.out.println("KjelROC stand-in: serving " + home.toAbsolutePath() + " on 127.0.0.1 port 21; stop with Ctrl+C");
		Thread.currentThread().join();
	}
}
