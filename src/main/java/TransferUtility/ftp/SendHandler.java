/*
 * Runs FTP exchanges with one instrument as chains of JavaFX Tasks, each on a new Thread. sendTask
 * chains connect, changeDirectory, transferWeights and closeConnection to write one CSV per rack
 * tube with status W. sendSettingsTask chains connect, sendingSettings and closeConnection to
 * write settings, language and program files. A step starts from the previous step's success
 * handler only when that step returned true, and cancelled handlers disconnect and clear
 * taskActive. The shared FTPHandler holds the connection, progress, transfer count and last
 * report. initialize must run first, and abortHandler withdraws permission, which running tasks
 * check between steps.
 */
package TransferUtility.ftp;

import TransferUtility.model.Instrument;
import TransferUtility.model.Rack;
import TransferUtility.model.User;
import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.ResourceBundle.Control;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

/**
 * Handles the sending of the weights from a rack to the KjelRoc instrument.
 */
public class SendHandler {

    /**
     * Target instrument. Its FTP file location is rewritten before each directory change, so it
     * also carries the current remote path from step to step.
     */
    private Instrument kjelroc;
    /**
     * Rack whose tubes transferWeights walks; only tubes with status W produce a file.
     */
    private Rack wRack;

    /**
     * Created anew by each initialize call. Every task and handler here shares this one instance,
     * so progress, counts and reports from a run stay readable until they are replaced.
     */
    private FTPHandler ftpHandler;

    /**
     * Set true by initialize and false by abortHandler. It is volatile because it is written from
     * the caller's thread and read by the worker threads running the tasks, which are not
     * otherwise guaranteed to see the change.
     */
    private volatile boolean connectionAllowed;

    /**
     * Set true at the start of sendTask or sendSettingsTask and set back to false by a terminal
     * handler: either the closing step succeeded or a step was cancelled. It is public so callers
     * can bind to it or observe it.
     */
    public BooleanProperty taskActive = new SimpleBooleanProperty (false);
    
    /**
     * Step tasks are kept in fields rather than locals because each one is read back inside its
     * own success handler to get its returned value.
     */
    private Task<Boolean> directoryTask;
    private Task<Boolean> transferTask;
    private Task<Boolean> closingTask;

    /**
     * Holds the settings-upload step of sendSettingsTask, which is read back in its success
     * handler.
     */
    private Task<Boolean> sendingTask;

    /**
     * Must run before any send, since ftpHandler stays null and connectionAllowed false until
     * then. Calling it again replaces the handler, so the state of the previous handler is no
     * longer reachable through getFtpHandler.
     */
    public void initialize(Instrument kjelroc, Rack wRack) {
        this.kjelroc = kjelroc;
        this.wRack = wRack;

        ftpHandler = new FTPHandler();
        connectionAllowed = true;
    }

    /**
     * Does not stop a task directly. It only clears connectionAllowed, and each running task calls
     * cancel() at its next check of the flag; that task's cancelled handler then disconnects and
     * reports the abort. The progress text is replaced at once with the localized waiting message
     * from the UIResources bundle in the user's locale.
     */
    public void abortHandler() {
        connectionAllowed = false;
        User user = new User();
        Locale locale = new Locale(user.getLocale());
        Control utf8Control = new Utf8ResourceBundleControl();
        ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
        this.ftpHandler.setProgressInfo(messages.getString("dialog.aborting_please_wait"));
    }

    /**
     * Starts the weight upload and returns at once. The whole sequence then runs through nested
     * success and cancelled handlers, which JavaFX delivers on its application thread.
     */
    public void sendTask() {

        // Raised before any thread starts, so observers see the run as active from the first step.
        taskActive.setValue(true);

        Task<Boolean> connectionTask = connect();

        new Thread(connectionTask).start();

        connectionTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                // Only a true result moves on. A false connection result has already cancelled the
                // task inside connect, so the cancelled handler below does the cleanup.
                if (connectionTask.getValue()) {
                    directoryTask =changeDirectory();
                    new Thread(directoryTask).start();
                    directoryTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(WorkerStateEvent t) {

                            // changeDirectory cancels itself when the directory change fails, so a
                            // false value is handled by the cancelled handler rather than by this
                            // branch.
                            if (directoryTask.getValue()){
                                transferTask = transferWeights();
                                new Thread(transferTask).start();
                                transferTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                                    @Override
                                    public void handle(WorkerStateEvent t) {
                                        // transferWeights returns true whenever its loop finishes.
                                        // A failed retry or an abort cancels it instead, which
                                        // routes to the cancelled handler.
                                        if (transferTask.getValue()) {
                                            closingTask = closeConnection();
                                            new Thread(closingTask).start();
                                        }
                                        // After the closing step, message() fills in the success
                                        // report only if none was set, and the run is then marked
                                        // inactive.
                                        closingTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                                            @Override
                                            public void handle(WorkerStateEvent t) {
                                                    message();
                                                    taskActive.setValue(false);
                                                }

                                        });

                                        // The abort text replaces the last report only when the
                                        // user aborted. Other cancellations leave the report as it
                                        // stands after disConnect.
                                        closingTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                                            @Override
                                            public void handle(WorkerStateEvent t) {
                                                ftpHandler.disConnect();
                                                if (!connectionAllowed) {
                                                    User user = new User();
                                                    Locale locale = new Locale(user.getLocale());
                                                    Control utf8Control = new Utf8ResourceBundleControl();
                                                    ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                                                    ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
                                                }

                                                taskActive.setValue(false);
                                            }
                                        });
                                    }
                                });

                                // Runs when transferWeights cancels itself, either because the
                                // user aborted or because a retried tube write still failed.
                                transferTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                                    @Override
                                    public void handle(WorkerStateEvent t) {
                                        ftpHandler.disConnect();
                                        if (!connectionAllowed) {
                                            User user = new User();
                                            Locale locale = new Locale(user.getLocale());
                                            Control utf8Control = new Utf8ResourceBundleControl();
                                            ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                                            ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
                                        }

                                        taskActive.setValue(false);
                                    }
                                });
                            }
                        }
                    });
                    // Reached when the selected rack folder could not be entered, or when the user
                    // aborted during that step.
                    directoryTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(WorkerStateEvent t) {
                            ftpHandler.disConnect();
                            if (!connectionAllowed) {
                                User user = new User();
                                Locale locale = new Locale(user.getLocale());
                                Control utf8Control = new Utf8ResourceBundleControl();
                                ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                                ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
                            }

                            taskActive.setValue(false);
                        }
                    });
                }
            }
        });

        // Reached when connect returned false or the user aborted. The chain stops here, so no
        // later task is created.
        connectionTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                ftpHandler.disConnect();
                if (!connectionAllowed) {
                    User user = new User();
                    Locale locale = new Locale(user.getLocale());
                    Control utf8Control = new Utf8ResourceBundleControl();
                    ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                    ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
                }

                taskActive.setValue(false);
            }
        });
    }

    /**
     * Has the same chain shape as sendTask, with sendingSettings in place of the directory and
     * weight steps. includingAll chooses between sending only the settings file and sending the
     * full set: settings, backup, user data, wifi, service, language and program files.
     */
    public void sendSettingsTask(Boolean includingAll) {

        taskActive.setValue(true);

        Task<Boolean> connectionTask = connect();

        new Thread(connectionTask).start();

        connectionTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                // A false connection result has already cancelled the task, so only the true case
                // needs handling here.
                if (connectionTask.getValue()) {

                    sendingTask = sendingSettings (includingAll);
                    new Thread(sendingTask).start();
                    sendingTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(WorkerStateEvent t) {
                            // In a success handler the value is the returned true, so the closing
                            // step starts whenever the settings step was not cancelled. Per-file
                            // outcomes are kept in the report, not in this value.
                            if (sendingTask.getValue()) {
                                closingTask = closeConnection();
                                new Thread(closingTask).start();
                            }
                            // The closing step ends the chain. Its success handler calls
                            // message(), which changes the report only while it is still a single
                            // space.
                            closingTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                                @Override
                                public void handle(WorkerStateEvent t) {
                                    message();
                                    taskActive.setValue(false);
                                }

                            });

                            closingTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                                @Override
                                public void handle(WorkerStateEvent t) {
                                    ftpHandler.disConnect();
                                    if (!connectionAllowed) {
                                        User user = new User();
                                        Locale locale = new Locale(user.getLocale());
                                        Control utf8Control = new Utf8ResourceBundleControl();
                                        ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                                        ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
                                    }

                                    taskActive.setValue(false);
                                }
                            });
                        }
                    });
                    // Reached when the user aborted during the settings upload. The flag checks
                    // inside sendingSettings are its only cancel() calls.
                    sendingTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(WorkerStateEvent t) {
                            ftpHandler.disConnect();
                            if (!connectionAllowed) {
                                User user = new User();
                                Locale locale = new Locale(user.getLocale());
                                Control utf8Control = new Utf8ResourceBundleControl();
                                ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                                ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
                            }

                            taskActive.setValue(false);
                        }
                    });
                }
            }
        });

        // A connection failure or an early abort ends the settings chain here.
        connectionTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                ftpHandler.disConnect();
                if (!connectionAllowed) {
                    User user = new User();
                    Locale locale = new Locale(user.getLocale());
                    Control utf8Control = new Utf8ResourceBundleControl();
                    ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                    ftpHandler.setLastReport(messages.getString("dialog.aborted_transfer"));
                }

                taskActive.setValue(false);
            }
        });
    }



    /**
     * Returns a new task that has not been started, so the caller must start it on a thread.
     * Progress text is posted with runLater because call() runs on a worker thread, not the JavaFX
     * application thread.
     */
    public Task<Boolean> connect(){
        return new Task<>() {

            @Override
            protected Boolean call() throws InterruptedException {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        User user = new User();
                        Locale locale = new Locale(user.getLocale());
                        Control utf8Control = new Utf8ResourceBundleControl();
                        ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                        ftpHandler.setProgressInfo(messages.getString("dialog.connecting"));
                    }
                });

                // Connects on the worker thread, and this boolean becomes the task's value.
                boolean result = ftpHandler.connect(kjelroc);

                // cancel() marks the task cancelled, so the chain's onCancelled handler runs
                // instead of onSucceeded, and any value call() still returns is not delivered as a
                // success.
                if (!connectionAllowed || !result) {
                    cancel();
                }

                // Short pause after connecting. If cancel() ran above, it interrupted this worker
                // thread, so the sleep throws InterruptedException at once and call() ends without
                // a value.
                Thread.sleep(100);

                return result;
            }
        };
    }

    /**
     * Uploads files to the instrument and checks connectionAllowed between uploads, cancelling on
     * an abort. A failed upload does not stop the task; it sets issues. At the end, the last
     * report gets one of four localized messages, chosen by includingAll and issues.
     */
    public Task<Boolean> sendingSettings(Boolean includingAll){
        return new Task<>() {

            @Override
            public Boolean call() throws InterruptedException {

                // Set by any failed write, or by a lost connection at the end. It is never reset,
                // so one failure anywhere yields the not-all or unsuccessful message.
                boolean issues=false;

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        User user = new User();
                        Locale locale = new Locale(user.getLocale());
                        Control utf8Control = new Utf8ResourceBundleControl();
                        ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                        ftpHandler.setProgressStatus(0.1);
                        ftpHandler.setProgressInfo(messages.getString("dialog.settings"));
                    }
                });

                // One KjelRocFile is reused for every upload, and clearFile() is called between
                // uploads, so each write starts after a clear.
                KjelRocFile file = new KjelRocFile();

                if (!connectionAllowed) {
                    cancel();
                }

                Boolean result = false;

                // Each group of uploads is skipped while the client reports no connection. The
                // skip itself is recorded only through the final connection check below.
                if (ftpHandler.getClient().isConnected()) {
                    if (!connectionAllowed) {
                        cancel();
                    }

                    // The location is set to A/ and the directory is changed before every write,
                    // so each upload starts from A/.
                    kjelroc.setFtpFileLocation("A/");
                    ftpHandler.changeFtpDirectory(kjelroc);

                    // With includingAll false, this settings file is the only upload, so progress
                    // shows 0.1 and the report is one of the two restore messages.
                    result = file.writeSettingsToFtp(kjelroc, "settings", "settings.ini", ftpHandler);
                    if (!result) {
                        issues = true;
                    }
                    if (!connectionAllowed) {
                        cancel();
                    }

                    // A full restore writes settings.ini a second time, with backup instead of
                    // settings as the second argument.
                    if (includingAll) {
                        result = file.writeSettingsToFtp(kjelroc, "backup", "settings.ini", ftpHandler);
                        if (!result) {
                            issues = true;
                        }
                    }

                }

                file.clearFile();

                // The remaining groups run only for a full restore. Progress values 0.2 to 0.6
                // mark user data, wifi, service, languages and programs in that order.
                if (includingAll) {

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            User user = new User();
                            Locale locale = new Locale(user.getLocale());
                            Control utf8Control = new Utf8ResourceBundleControl();
                            ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                            ftpHandler.setProgressStatus(0.2);
                            ftpHandler.setProgressInfo(messages.getString("dialog.user_data"));
                        }
                    });

                    if (ftpHandler.getClient().isConnected()) {
                        if (!connectionAllowed) {
                            cancel();
                        }

                        kjelroc.setFtpFileLocation("A/");
                        ftpHandler.changeFtpDirectory(kjelroc);

                        result = file.writeSettingsToFtp(kjelroc, "userdata", "userdata.ini", ftpHandler);
                        if (!result) {
                            issues = true;
                        }
                        if (!connectionAllowed) {
                            cancel();
                        }

                    }

                    file.clearFile();

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            User user = new User();
                            Locale locale = new Locale(user.getLocale());
                            Control utf8Control = new Utf8ResourceBundleControl();
                            ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                            ftpHandler.setProgressStatus(0.3);
                            ftpHandler.setProgressInfo(messages.getString("dialog.wifi"));
                        }
                    });

                    if (ftpHandler.getClient().isConnected()) {
                        if (!connectionAllowed) {
                            cancel();
                        }

                        kjelroc.setFtpFileLocation("A/");
                        ftpHandler.changeFtpDirectory(kjelroc);

                        result = file.writeSettingsToFtp(kjelroc, "wifi", "wifi.ini", ftpHandler);
                        if (!result) {
                            issues = true;
                        }
                        if (!connectionAllowed) {
                            cancel();
                        }
                    }

                    file.clearFile();

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            User user = new User();
                            Locale locale = new Locale(user.getLocale());
                            Control utf8Control = new Utf8ResourceBundleControl();
                            ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                            ftpHandler.setProgressStatus(0.4);
                            ftpHandler.setProgressInfo(messages.getString("dialog.service"));
                        }
                    });

                    if (ftpHandler.getClient().isConnected()) {
                        if (!connectionAllowed) {
                            cancel();
                        }

                        kjelroc.setFtpFileLocation("A/");
                        ftpHandler.changeFtpDirectory(kjelroc);

                        result = file.writeSettingsToFtp(kjelroc, "service", "service.ini", ftpHandler);
                        if (!result) {
                            issues = true;
                        }

                        if (!connectionAllowed) {
                            cancel();
                        }

                    }

                    file.clearFile();

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            User user = new User();
                            Locale locale = new Locale(user.getLocale());
                            Control utf8Control = new Utf8ResourceBundleControl();
                            ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                            ftpHandler.setProgressStatus(0.5);
                            ftpHandler.setProgressInfo(messages.getString("dialog.languages"));
                        }
                    });

                    // Writes ten language files, langset0.txt to langset9.txt, each from A/.
                    // clearFile runs twice for a connected pass and once otherwise.
                    for (int i=0; i<10; i++){
                        if (ftpHandler.getClient().isConnected()) {
                            if (!connectionAllowed) {
                                cancel();
                            }

                            kjelroc.setFtpFileLocation("A/");
                            ftpHandler.changeFtpDirectory(kjelroc);

                            result = file.writeSettingsToFtp(kjelroc, "language", "langset"+i+".txt", ftpHandler);
                            if (!result) {
                                issues = true;
                            }
                            if (!connectionAllowed) {
                                cancel();
                            }
                            file.clearFile();
                        }
                        file.clearFile();
                    }

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            User user = new User();
                            Locale locale = new Locale(user.getLocale());
                            Control utf8Control = new Utf8ResourceBundleControl();
                            ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                            ftpHandler.setProgressStatus(0.6);
                            ftpHandler.setProgressInfo(messages.getString("dialog.programs"));
                        }
                    });

                    List<String> programFiles = null;
                    kjelroc.setFtpFileLocation("A/");
                    // Asks KjelRocFile for program file paths under the A/ location. Each entry is
                    // later cut down to its last path segment.
                    programFiles = file.getFilesinDirectory(kjelroc);
                    if (programFiles == null) programFiles = List.of();            // No addprg/ folder: no programs to send.

                    for (int i=0; i<programFiles.size(); i++){
                        if (ftpHandler.getClient().isConnected()) {
                            if (!connectionAllowed) {
                                cancel();
                            }

                            kjelroc.setFtpFileLocation("A/");
                            ftpHandler.changeFtpDirectory(kjelroc);

                            // Keeps the text after the last slash, so x/addprg/p1.ini gives
                            // p1.ini. A name with no slash gives lastIndex -1, so the whole string
                            // is kept.
                            int lastIndex = programFiles.get(i).lastIndexOf('/');
                            String targetFile = programFiles.get(i).substring(lastIndex + 1);

                            result = file.writeSettingsToFtp(kjelroc, ".", "addprg/" + targetFile, ftpHandler);     // from <folder>/addprg/ to A/addprg/
                            if (!result) {
                                issues = true;
                            }
                            if (!connectionAllowed) {
                                cancel();
                            }
                            file.clearFile();
                        }
                        file.clearFile();
                    }
                }

                // Reached after every group. If cancel() ran earlier and the interrupt is still
                // set, this sleep throws and the report below is not written.
                Thread.sleep(100);

                // A connection lost at any point marks issues, even though skipped groups set
                // nothing themselves.
                if (!ftpHandler.getClient().isConnected()) {
                    issues = true;          // Not connected: the files could not be sent.
                }

                User user = new User();
                Locale locale = new Locale(user.getLocale());
                Control utf8Control = new Utf8ResourceBundleControl();
                ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

                // includingAll picks the full-restore message pair, and otherwise the
                // settings-only pair; issues picks the failure message of each pair.
                if (includingAll) {
                    if (issues) {
                        ftpHandler.setLastReport(messages.getString("dialog.not_all_restored"));
                    } else {
                        ftpHandler.setLastReport(messages.getString("dialog.all_restored"));
                    }
                } else {if (issues) {
                    ftpHandler.setLastReport(messages.getString("dialog.unsuccessful_restore"));
                }
                else  {
                    ftpHandler.setLastReport(messages.getString("dialog.successful_restore"));
                }
                }

                // Always true when the task was not cancelled. File results are reported through
                // the last report instead.
                return true;
            }
        };
    }

    /**
     * Enters the rack folder A/w/<selected rack>/ and cancels on failure or abort. Progress starts
     * at one step, and transferWeights then adds one step per weighed tube.
     */
    public Task<Boolean> changeDirectory(){
        return new Task<>() {

            @Override
            public Boolean call() throws InterruptedException {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        User user = new User();
                        Locale locale = new Locale(user.getLocale());
                        Control utf8Control = new Utf8ResourceBundleControl();
                        ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                        // Sets progress to exactly one step, which is the base that
                        // transferWeights adds to.
                        ftpHandler.setProgressStatus(ftpHandler.getProgressSteps());
                        ftpHandler.setProgressInfo(messages.getString("dialog.finding_weights_folder"));
                    }
                });

                kjelroc.setFtpFileLocation("A/w/"+kjelroc.getSelectedRack()+"/"); // Location of the weights folder. Selected by User.

                boolean result = ftpHandler.changeFtpDirectory(kjelroc);

                // A false directory change cancels the chain here instead of returning false to a
                // success handler.
                if (!connectionAllowed || !result) {
                    cancel();
                }

                Thread.sleep(100);

                return result;
            }
        };
    }

    /**
     * Writes one CSV per tube whose status is W, in rack order; the rack builds each file's lines
     * from the instrument and the tube index. A failed write gets one reconnect and retry, and a
     * second failure or an abort cancels the task. Tubes with any other status are skipped with no
     * progress change.
     */
    public Task<Boolean> transferWeights(){
        return new Task<>() {

            @Override
            public Boolean call() throws InterruptedException {
                String targetFile;


                // Indexes 0 to getRackSize()-1 into rackTube, so the list must hold at least that
                // many tubes.
                for (int i = 0; i < wRack.getRackSize(); i++) {

                    if (wRack.rackTube.get(i).getTubestatus().equals("W")) {


                        // Stamps the tube with the selected rack before its lines are built below.
                        wRack.rackTube.get(i).setRackName(kjelroc.getSelectedRack());

                        // One-based tube position for the progress text. It is copied into a final
                        // local so the runnable can capture it.
                        final int counter=i+1;

                        /**
                         * creates a Runnable that wraps the commands to be executed and runs so on the JavaFX application thread.
                         */

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // Adds one step per weighed tube. For example, if
                                // getProgressSteps() were 0.1, three W tubes would move progress
                                // from 0.1 to 0.4, and closing would then set 0.9.
                                ftpHandler.setProgressStatus(ftpHandler.getProgressStatusAsDouble()+ftpHandler.getProgressSteps());
                                User user = new User();
                                Locale locale = new Locale(user.getLocale());
                                Control utf8Control = new Utf8ResourceBundleControl();
                                ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                                ftpHandler.setProgressInfo(messages.getString("dialog.transfer_of_tube")+" "+counter);
                            }
                        });

                        KjelRocFile file = new KjelRocFile();

                        List<String> toWrite = wRack.createListOfTubes(kjelroc, i);

                        file.setList(toWrite);

                        // The file name comes from the tube's own number, not the loop index, so a
                        // tube whose getTube() prints 7 gives tube7.csv.
                        targetFile = "tube" + wRack.rackTube.get(i).getTube().toString() + ".csv";

                        if (!connectionAllowed) {
                            cancel();
                        }

                        if (ftpHandler.getClient().isConnected() ) {
                            Boolean result = file.writeToFtp(kjelroc, targetFile, ftpHandler);

                            if (!connectionAllowed) {
                                cancel();
                            }

                            if (!result) { // file could not be written. Maybe the connection was lost?
                                // Reconnects and re-enters A/w/<selected rack>/ before one retry.
                                // The reconnect's own result is not checked; only the retried
                                // write decides whether to cancel.
                                ftpHandler.connect(kjelroc);
                                kjelroc.setFtpFileLocation("A/w/" + kjelroc.getSelectedRack() + "/");
                                ftpHandler.changeFtpDirectory(kjelroc);
                                result = file.writeToFtp(kjelroc, targetFile, ftpHandler);
                                if (!result) cancel();
                            }

                            // adds one to the transfer number
                            ftpHandler.setNumberTransfer(ftpHandler.getNumberTransfer()+1);
                        }

                            // Cleared whether or not the client was connected, even though a fresh
                            // KjelRocFile is made for each tube.
                            file.clearFile();

                        // This is where a cancelled transfer stops: cancel() interrupts the worker
                        // thread, so this sleep throws InterruptedException and the loop ends.
                        Thread.sleep(100);
                    }
                }
                // Reached only when the loop finished without a cancellation interrupting it.
                return true;
            }
        };
    }

    /**
     * Disconnects, then holds the task for ten seconds before returning the disconnect result. The
     * success handler that calls message() and clears taskActive therefore runs only after that
     * pause. Progress is set one step short of 1.
     */
    public Task<Boolean> closeConnection(){
        return new Task<>() {

            @Override
            public Boolean call() throws InterruptedException {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        ftpHandler.setProgressStatus(1-ftpHandler.getProgressSteps());
                        User user = new User();
                        Locale locale = new Locale(user.getLocale());
                        Control utf8Control = new Utf8ResourceBundleControl();
                        ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
                        ftpHandler.setProgressInfo(messages.getString("dialog.closing"));
                    }
                });

                boolean result = ftpHandler.disConnect();

                Thread.sleep(10000);
                return result;
            }
        };
    }


    /**
     * Fills in the success report only when the last report is a single space. In that case the
     * report type is set to 1, and the text joins the first localized phrase, the count of tube
     * transfers and the second phrase; with 4 transfers the count part reads 4.
     */
    public void message() {
        if (ftpHandler.getLastReport().equals(" ")) {
            ftpHandler.setLastReportType(1);
            User user = new User();
            Locale locale = new Locale(user.getLocale());
            Control utf8Control = new Utf8ResourceBundleControl();
            ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
            ftpHandler.setLastReport(messages.getString("dialog.successful_sent") + " " + ftpHandler.getNumberTransfer()+" "+messages.getString("dialog.weights_to_kjelroc"));
        }
    }

    /**
     * Returns the handler's last report, which message() or a task may have set.
     */
    public String getMessage(){
        return ftpHandler.getLastReport();
    }

    /**
     * Within this class the report type is set only by message(), and only to 1; any other value
     * comes from FTPHandler.
     */
    public int getMessageType() { return ftpHandler.getLastReportType(); }

    /**
     * Gives callers the shared handler, so they can read its progress and report state while tasks
     * run.
     */
    public FTPHandler getFtpHandler() {
        return ftpHandler;
    }
}
