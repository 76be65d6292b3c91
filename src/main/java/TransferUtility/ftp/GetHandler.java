/*
 * Drives FTP transfers from an instrument as chains of JavaFX background tasks. One chain
 * connects, enters a result directory, downloads each result file into a rack and disconnects. The
 * other connects, downloads settings, language and program files to the local directory and
 * disconnects. Each step is a Task run on its own thread, and the next step is started from the
 * previous one's success handler. All steps share one FTPHandler, which holds the progress values,
 * the transfer count and the last report shown to the user, while the volatile connectionAllowed
 * flag lets abortHandler stop whichever step is running.
 */
package TransferUtility.ftp;

import TransferUtility.model.Instrument;
import TransferUtility.model.Rack;
import TransferUtility.model.User;
import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

/**
 * This class handles the process to get data from a KjelRoc
 */
public class GetHandler {

	/**
	 * Instrument whose selected rack, log-file mode and local directory steer each step;
	 * changeDirectory, retrieveFiles and retrieveSettings also write the FTP location and local
	 * directory back into it.
	 */
	private Instrument kjelroc;
	/**
	 * Rack that retrieveFiles adds each downloaded tube to.
	 */
	private Rack rRack;
	/**
	 * Only used to build the dated result path, when the rack is not Express and log-file mode is
	 * off.
	 */
	private String date;
	private FTPHandler ftpHandler;
	/**
	 * Written by abortHandler and read by the worker threads between FTP operations; volatile
	 * makes the write visible to them. Once false, it stays false until initialize runs again.
	 */
	private volatile boolean connectionAllowed;

	/**
	 * Observable flag that is true while a chain runs; the closing step's success handler and
	 * every cancel handler set it back to false.
	 */
	public BooleanProperty taskActive = new SimpleBooleanProperty(false);

	/**
	 * Tasks are kept in fields so the nested handlers can read their values after they finish;
	 * each new chain replaces them.
	 */
	private Task<Boolean> directoryTask;
	private Task<Boolean> transferTask;
	private Task<Boolean> closingTask;
	private Task<Boolean> retrieveTask;


	/**
	 * Initializes the handler with the instrument, the rack and the date
	 */
	public void initialize(Instrument kjelroc, Rack rack, String date) {
		this.kjelroc = kjelroc;
		this.rRack = rack;
		this.date = date;
		// Every other method uses this handler, so initialize must run first. A new FTPHandler per
		// call means progress, transfer count and last report start over for each run.
		ftpHandler = new FTPHandler();
		// Re-enables connections after an earlier abortHandler call.
		this.connectionAllowed = true;
	}


	/**
	 * This Method manages the connection loss handling process in the taskhandler
	 * It informs the users about the ongoing process
	 */
	public void abortHandler() {
		// Only sets the flag. The running task sees it at its next check and cancels itself, and
		// the cancel handler then disconnects and replaces the report with the aborted message.
		connectionAllowed = false;
		User user = new User();
		// The same lookup is repeated throughout: the user's locale picks the UIResources bundle,
		// read through Utf8ResourceBundleControl.
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
		ftpHandler.setProgressInfo(messages.getString("dialog.aborting_please_wait"));
	}


	/**
	 * This method chains the ftp-tasks to retrieve the result files:
	 * connect, change directory, retrieve files and close the connection
	 */
	public void getTask() {
		// Set before the first thread starts, so listeners see the chain as busy even before
		// connect runs.
		taskActive.setValue(true);
		Task<Boolean> connectionTask = connect();
		new Thread(connectionTask).start();
		connectionTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				// Each success handler starts the next step on a new thread only when the previous
				// step returned true.
				if (connectionTask.getValue()) {
					directoryTask = changeDirectory();
					new Thread(directoryTask).start();
					directoryTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
						@Override
						public void handle(WorkerStateEvent t) {
							if (directoryTask.getValue()) {
								transferTask = retrieveFiles();
								new Thread(transferTask).start();
								transferTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
									@Override
									public void handle(WorkerStateEvent t) {
										if (transferTask.getValue()) {
											closingTask = closeConnection();
											new Thread(closingTask).start();
										}
										closingTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
											@Override
											public void handle(WorkerStateEvent t) {
												// message turns the single-space report left by
												// retrieveFiles into the success summary; any other
												// report set earlier is kept.
												message();
												taskActive.setValue(false);
											}
										});
										closingTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
											@Override
											public void handle (WorkerStateEvent t) {
												ftpHandler.disConnect();
												if (!connectionAllowed) {
													User user = new User();
													Locale locale = new Locale(user.getLocale());
													ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
													ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
													ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
												}
												taskActive.setValue(false);
											}
										});
									}
								});
								// A cancelled step ends the chain here, as in every cancel handler
								// below: the connection is dropped and taskActive is cleared.
								transferTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
									@Override
									public void handle (WorkerStateEvent t) {
										ftpHandler.disConnect();
										// The aborted report is set only for a user abort; a step
										// that cancelled itself on an FTP failure keeps the
										// current report.
										if (!connectionAllowed) {
											User user = new User();
											Locale locale = new Locale(user.getLocale());
											ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
											ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
											ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
										}
										taskActive.setValue(false);
									}
								});
							}
						}
					});
					directoryTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
						@Override
						public void handle (WorkerStateEvent t) {
							ftpHandler.disConnect();
							if (!connectionAllowed) {
								User user = new User();
								Locale locale = new Locale(user.getLocale());
								ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
								ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
								ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
							}
							taskActive.setValue(false);
						}
					});
				}
			}
		});
		// Connection failure or an abort during connect ends the chain here without any later step
		// starting.
		connectionTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle (WorkerStateEvent t) {
				ftpHandler.disConnect();
				if (!connectionAllowed) {
					User user = new User();
					Locale locale = new Locale(user.getLocale());
					ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
					ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
					ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
				}
				taskActive.setValue(false);
			}
		});
	}

	/**
	 * This method chains the ftp-tasks to retrieve the settings:
	 * connect, retrieve settings and close the connection
	 */
	public void getSettingsTask() {
		taskActive.setValue(true);
		// Same pattern as getTask, but with retrieveSettings in place of changeDirectory and
		// retrieveFiles, because retrieveSettings sets its own directories.
		Task<Boolean> connectionTask = connect();
		new Thread(connectionTask).start();
		connectionTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
			if (connectionTask.getValue()) {
				retrieveTask = retrieveSettings();
				new Thread(retrieveTask).start();
				retrieveTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent t) {
						// retrieveSettings returns true whenever it is not cancelled, so the
						// closing step follows it.
						if (retrieveTask.getValue()) {
							closingTask = closeConnection();
							new Thread(closingTask).start();
						}
						closingTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
							@Override
							public void handle(WorkerStateEvent t) {
								message();
								taskActive.setValue(false);
							}
						});
						closingTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
							@Override
							public void handle (WorkerStateEvent t) {
								ftpHandler.disConnect();
								if (!connectionAllowed) {
									User user = new User();
									Locale locale = new Locale(user.getLocale());
									ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
									ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
									ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
								}
								taskActive.setValue(false);
							}
						});
					}
				});
				retrieveTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle (WorkerStateEvent t) {
						ftpHandler.disConnect();
						if (!connectionAllowed) {
							User user = new User();
							Locale locale = new Locale(user.getLocale());
							ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
							ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
							ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
						}
						taskActive.setValue(false);
					}
				});
				}
			}
		});
		connectionTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle (WorkerStateEvent t) {
				ftpHandler.disConnect();
				if (!connectionAllowed) {
					User user = new User();
					Locale locale = new Locale(user.getLocale());
					ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
					ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
					ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
				}
				taskActive.setValue(false);
			}
		});
	}


	/**
	 * This method is the connect Task
	 *
	 * @return connectionTask
	 */
	public Task<Boolean> connect() {
		return new Task<Boolean>() {
			@Override protected Boolean call() throws InterruptedException {
				// The Runnable's field initializers run here on the worker thread when it is
				// created; only the setter in run executes later on the FX thread.
				Platform.runLater(new Runnable() {
					User user = new User();
					Locale locale = new Locale(user.getLocale());
					ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
					ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
					@Override
					public void run() {
						ftpHandler.setProgressInfo(messages.getString("dialog.connecting"));
					}
				});
				// Blocks this worker thread, not the FX thread, while the connection is made.
				boolean result = ftpHandler.connect(kjelroc);
				if (!connectionAllowed || result == false) {
					// cancel() on a running Task marks it cancelled and interrupts its own thread.
					// The sleep below then throws InterruptedException, so the chain continues in
					// onCancelled, not onSucceeded.
					cancel();
					}
				Thread.sleep(100);
				return result;
			}
		};
	}

	/**
	 * This method changes the directory on the KjelRoc to look for the results
	 *
	 * @return directoryTask
	 */
	public Task<Boolean> changeDirectory() {
		return new Task<Boolean>() {
			@Override public Boolean call() throws InterruptedException {
				Platform.runLater(new Runnable() {
					User user = new User();
					Locale locale = new Locale(user.getLocale());
					ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
					ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

					@Override
					public void run() {
						// 0.1 is the base that retrieveFiles adds its per-file steps to.
						ftpHandler.setProgressStatus(0.1);
						ftpHandler.setProgressInfo(messages.getString("dialog.looking_for_results"));
					}
				});
				// The Express rack or log-file mode reads from "A/r/<rack>/", e.g. "A/r/Express/";
				// any other rack reads from the dated path "A/d/<date>/<rack>/".
				if (kjelroc.getSelectedRack().equals("Express") || kjelroc.getLogFile().equals(true)) {
					kjelroc.setFtpFileLocation("A/r/"+kjelroc.getSelectedRack()+"/");
				}
				else {
					kjelroc.setFtpFileLocation("A/d/"+date+"/"+kjelroc.getSelectedRack()+"/");
				}
				boolean result = ftpHandler.changeFtpDirectory(kjelroc);
				// A failed directory change cancels exactly as in connect.
				if (!connectionAllowed || result == false) {
					cancel();
					}
				Thread.sleep(100);
				return result;
			}
		};
	}

	/**
	 * This method retrieves the settings from the KjelRoc
	 *
	 * @return retrieveTask
	 */
	public Task<Boolean> retrieveSettings() {
		return new Task<Boolean>() {
		@Override public Boolean call() throws InterruptedException {
			// Counts every file read successfully across all groups; it decides the final backup
			// report.
			int counter = 0;
			Platform.runLater(new Runnable() {
				User user = new User();
				Locale locale = new Locale(user.getLocale());
				ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
				ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
				@Override
				public void run() {
					ftpHandler.setProgressStatus(0.15);
					ftpHandler.setProgressInfo(messages.getString("dialog.settings"));
				}
			});
			// Settings, user data, Wi-Fi, service and language files are all read from "A/", and
			// the directory is entered again before each group.
			kjelroc.setFtpFileLocation("A/");
			ftpHandler.changeFtpDirectory(kjelroc);
			KjelRocFile file = new KjelRocFile();
			boolean result = file.readSettingsFromFtp(kjelroc, "settings", "settings.ini", ftpHandler);
			if (result) { counter++; }
			// Missing one of the four ini files cancels the task, just as an abort does.
			if (!connectionAllowed || result == false) {
				cancel();
				}
			// Emptied between reads so the one KjelRocFile object can be reused for the next file.
			file.clearFile();
			Platform.runLater(new Runnable() {
				User user = new User();
				Locale locale = new Locale(user.getLocale());
				ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
				ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
				@Override
				public void run() {
					ftpHandler.setProgressStatus(0.3);
					ftpHandler.setProgressInfo(messages.getString("dialog.user_data"));
				}
			});
			ftpHandler.changeFtpDirectory(kjelroc);
			result = file.readSettingsFromFtp(kjelroc, "userdata", "userdata.ini", ftpHandler);
			if (result) { counter++; }
			if (!connectionAllowed || result == false) {
				cancel();
				}
			file.clearFile();
			Platform.runLater(new Runnable() {
				User user = new User();
				Locale locale = new Locale(user.getLocale());
				ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
				ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
				@Override
				public void run() {
					ftpHandler.setProgressStatus(0.45);
					ftpHandler.setProgressInfo(messages.getString("dialog.wifi"));
				}
			});
			ftpHandler.changeFtpDirectory(kjelroc);
			result = file.readSettingsFromFtp(kjelroc, "wifi", "wifi.ini", ftpHandler);
			if (result) { counter++; }
			if (!connectionAllowed || result == false) {
				cancel();
				}
			file.clearFile();
			Platform.runLater(new Runnable() {
				User user = new User();
				Locale locale = new Locale(user.getLocale());
				ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
				ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
				@Override
				public void run() {
					ftpHandler.setProgressStatus(0.6);
					ftpHandler.setProgressInfo(messages.getString("dialog.service"));
				}
			});
			ftpHandler.changeFtpDirectory(kjelroc);
			result = file.readSettingsFromFtp(kjelroc, "service", "service.ini", ftpHandler);
			if (result) { counter++; }
			if (!connectionAllowed || result == false) {
				cancel();
				}
			file.clearFile();
			Platform.runLater(new Runnable() {
				User user = new User();
				Locale locale = new Locale(user.getLocale());
				ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
				ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
				@Override
				public void run() {
					ftpHandler.setProgressStatus(0.75);
					ftpHandler.setProgressInfo(messages.getString("dialog.languages"));
				}
			});
			ftpHandler.changeFtpDirectory(kjelroc);
			// Tries langset0.txt to langset9.txt. A missing one adds nothing and does not cancel;
			// only an abort does. Each one found is written to the local directory.
			for (int i = 0; i < 10; i++) {
				result = file.readSettingsFromFtp(kjelroc, "language", "langset"+i+".txt", ftpHandler);
				if (result) {
					counter++;
					if (file != null) {
						file.writeToFilesystem(kjelroc.getdDirectory());
					}
					file.clearFile();
				}
				if (!connectionAllowed) {
					cancel();
				}
			}
			Platform.runLater(new Runnable() {
				User user = new User();
				Locale locale = new Locale(user.getLocale());
				ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
				ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
				@Override
				public void run() {
					ftpHandler.setProgressStatus(0.85);
					ftpHandler.setProgressInfo(messages.getString("dialog.programs"));
				}
			});
			// Fills the handler's transfer list with the program file names that
			// getFtpFilesToTransfer returns next.
			ftpHandler.countProgramsOnFtp(kjelroc);
			List<String> dirList = ftpHandler.getFtpFilesToTransfer();
			Boolean firstProgram = true;
			for (int i = 0; i < dirList.size(); i++) {
				// On the first program only, the local directory is changed to its addprg
				// subfolder and stored back on the instrument, e.g. "/data" becomes
				// "/data/addprg/". With no programs the directory stays unchanged.
				if (firstProgram) {
					firstProgram = false;
					String location = kjelroc.getdDirectory()+"/addprg/";
					kjelroc.setdDirectory(location);
					File directoryAvailable = new File (location);
					if (!directoryAvailable.exists()) {
						// mkdir creates only the last folder level, so the parent directory must
						// already exist.
						directoryAvailable.mkdir();
					}
					Thread.sleep(100);
				}
				result = file.readSettingsFromFtp(kjelroc, "addprg", dirList.get(i), ftpHandler);
				if (result) {
					counter++;
					if (file != null) {
						file.writeToFilesystem(kjelroc.getdDirectory());
					}
					file.clearFile();
				}
				if (!connectionAllowed) {
					cancel();
				}
			}
			Thread.sleep(100);
			User user = new User();
			Locale locale = new Locale(user.getLocale());
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
			// At most four ini files count, so at least two language or program files are needed.
			// For example, 4 ini + 2 language files = 6 gives success, while 4 + 1 = 5 gives the
			// unsuccessful report.
			if (counter > 5) {
				ftpHandler.setLastReport(messages.getString("dialog.successful_backup"));
			}
			else {
				ftpHandler.setLastReport(messages.getString("dialog.unsuccessful_backup"));
			}
			// The outcome is carried by the report, not by this value.
			return true;
			}
		};
	}

	/**
	 * This method retrieves the result files from the KjelRoc and adds them to the rack
	 *
	 * @return transferTask
	 */
	public Task<Boolean> retrieveFiles() {
		return new Task<Boolean>() {
			@Override public Boolean call() throws InterruptedException {
				// Counts the result files in the current directory and prepares getFilesToTransfer
				// and the file list used below.
				boolean result = ftpHandler.countResultTubesOnFtp();
				if (!connectionAllowed || result == false) {
					cancel();
					}
				// Splits the 0.90 of progress left after the 0.1 base into count+1 parts, rounded
				// to three places. For example, 6 files give 0.9/7 = 0.1285… → 0.129, and 8 files
				// give 0.100, so 0.1 + 8 × 0.100 = 0.9 before closing sets 1.0.
				BigDecimal sections = new BigDecimal(ftpHandler.getFilesToTransfer()+1);
				BigDecimal total = new BigDecimal(0.90);
				BigDecimal calc = total.divide(sections,3,RoundingMode.HALF_DOWN);
				ftpHandler.setProgressSteps(calc.doubleValue());
				List<String> dirList = ftpHandler.getFtpFilesToTransfer();
				// Counts consecutive failed reads; it is reset on each success.
				int reconnectionEffort = 0;
					for (int i = 0; i < dirList.size(); i++) {
						String sourceFile = dirList.get(i);
						// Copied into a final local so the Runnable below can show it.
						int number = i+1;
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								User user = new User();
								Locale locale = new Locale(user.getLocale());
								ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
								ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
								// One step is added per attempt, including retries; a failed
								// attempt subtracts it again below.
								ftpHandler.setProgressStatus(ftpHandler.getProgressStatusAsDouble()+ftpHandler.getProgressSteps());
								ftpHandler.setProgressInfo(messages.getString("dialog.retrieving_file")+" "+number+" ("+ftpHandler.getFilesToTransfer()+")");
							}
						});
						try {
							KjelRocFile file = new KjelRocFile();
							KjelRocFile fileLog = new KjelRocFile();
							result = file.readFromFtp(kjelroc, sourceFile, ftpHandler);
							Thread.sleep(100);
							// Failures 1–6 on a row just retry the same file. From the seventh
							// consecutive failure, each retry first reconnects and re-enters the
							// result directory. The loop keeps retrying until a read succeeds or
							// the task is cancelled.
							if (result == false) {
								// retry the same file; after repeated failures reconnect first
								if (reconnectionEffort > 5) {
									// Decrementing i makes the loop's i++ revisit the same index.
									i--;
									ftpHandler.setProgressStatus(ftpHandler.getProgressStatusAsDouble()-ftpHandler.getProgressSteps());
									reconnectionEffort++;
									Boolean reconnectResult = ftpHandler.connect(kjelroc);
									if (!connectionAllowed || !reconnectResult) {
										cancel();
									}
									Thread.sleep(100);
									// Rebuilds the same result path that changeDirectory chose,
									// since reconnecting starts a new session.
									if (kjelroc.getSelectedRack().equals("Express") || kjelroc.getLogFile().equals(true)) {
										kjelroc.setFtpFileLocation("A/r/"+kjelroc.getSelectedRack()+"/");
									}
									else {
										kjelroc.setFtpFileLocation("A/d/"+date+"/"+kjelroc.getSelectedRack()+"/");
									}
									reconnectResult = ftpHandler.changeFtpDirectory(kjelroc);
									if (!connectionAllowed || reconnectResult == false) {
										cancel();
										}
									Thread.sleep(100);
								}
								else {
									i--;
									ftpHandler.setProgressStatus(ftpHandler.getProgressStatusAsDouble()-ftpHandler.getProgressSteps());
									reconnectionEffort++;
								}
							}
							else {
								reconnectionEffort = 0;
								if (kjelroc.getLogFile().equals(true)) {
									// Swaps the last three characters for "txt" to fetch the
									// matching log, e.g. "S1.dat" → "S1.txt"; the tube and its log
									// are added to the rack together.
									sourceFile = sourceFile.substring(0, sourceFile.length()-3);
									sourceFile = sourceFile + "txt";
									fileLog.readFromFtp(kjelroc, sourceFile, ftpHandler);
									rRack.addTubeLog(file, fileLog);
								}
								else {
									rRack.addTube(file);
								}
								// A single-space report is the marker that message later replaces
								// with the success summary.
								ftpHandler.setNumberTransfer(ftpHandler.getNumberTransfer()+1);
								ftpHandler.setLastReport(" ");
							}
							if (!connectionAllowed) {
								cancel();
								}
							Thread.sleep(100);
						} catch (InterruptedException e) {
							if (isCancelled()) {
								ftpHandler.disConnect();
								break;
							}
						}
					}
				// Overrides the blank marker, so message keeps this report instead of a
				// zero-sample summary.
				if (ftpHandler.getNumberTransfer() == 0) {
					User user = new User();
					Locale locale = new Locale(user.getLocale());
					ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
					ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
					ftpHandler.setLastReport(messages.getString("dialog.no_files_retrieved"));
				}
				// Returns the last read's result; with an empty file list, this is still the count
				// result from above.
				return result;
			}
		};
	}

	/**
	 * This method closes the ftp connection
	 *
	 * @return closingTask
	 */
	public Task<Boolean> closeConnection() {
		return new Task<Boolean>() {
			@Override public Boolean call() throws InterruptedException {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// Completes the progress bar regardless of how many per-file steps were
						// added.
						ftpHandler.setProgressStatus(1.0);
						User user = new User();
						Locale locale = new Locale(user.getLocale());
						ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
						ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
						ftpHandler.setProgressInfo(messages.getString("dialog.closing"));
					}
				});
				// The closing task's value is whatever disConnect reports.
				boolean result = ftpHandler.disConnect();
				Thread.sleep(100);
				return result;
			}
		};
	}


	/**
	 * This method sets the success report of the transaction
	 */
	public void message() {
		// Only the blank marker is replaced; aborted, no-file or backup reports set earlier stay
		// as they are. Type 1 is set together with the summary, e.g. "<retrieved text> 3 <samples
		// text>".
		if (ftpHandler.getLastReport().equals(" ")) {
			ftpHandler.setLastReportType(1);
			User user = new User();
			Locale locale = new Locale(user.getLocale());
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
			ftpHandler.setLastReport(messages.getString("dialog.successfully_retrieved")+" "+ftpHandler.getNumberTransfer()+" "+messages.getString("dialog.samples_from_kjelroc"));
		}
	}


	/**
	 * Returns the last report string.
	 *
	 * @return the last report String.
	 */
	public String getMessage() {
		// Reads the report straight from the shared FTPHandler, so it reflects whichever step
		// wrote last.
		return ftpHandler.getLastReport();
	}


	/**
	 * Returns the last report type.
	 *
	 * @return the last report type as Integer.
	 */
	public int getMessageType() {
		// Type is only set here by message, so other reports keep whatever type the handler
		// already held.
		return ftpHandler.getLastReportType();
	}


	/**
	 * Returns the FTP handler.
	 *
	 * @return the FTP handler.
	 */
	public FTPHandler getFtpHandler() {
		// Returns the live handler the tasks update, so callers can follow progress while a chain
		// runs.
		return this.ftpHandler;
	}


	/**
	 * Returns the rack.
	 *
	 * @return the rack.
	 */
	public Rack getRack() {
		// Returns the rack that retrieveFiles fills, with any tubes added so far.
		return this.rRack;
	}
}
