/*
 * Singleton wrapper around the root java.util.logging logger that sends every level to a log file
 * and to the console, both through LauncherLogFormatter. Messages reach the file only after init.
 * It writes to the -sysout-path target when the config has one whose parent folder passes the
 * rights check, and to a new temp file otherwise. flush reads every file in that folder whose name
 * starts with the base name, rebuilds records from the level tags, passes them to a LogHandler,
 * and schedules System.exit five seconds after the call.
 */
package ca.ralvivio.launcher3.config;

import ca.ralvivio.launcher.util.LogHandler;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.command.AbstractCommand;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LauncherLogger {
	private static final String baseLogPath = "ca.ralvivio.ofys.launcher.log";
	private static LauncherLogger instance;
	private static Config config;
	private Logger root;
	public File logFolder;

	/**
	 * The first call creates the instance; a later call fills config only while it is still null,
	 * so the first non-null config is kept unless setConfig replaces it.
	 */
	public static LauncherLogger getInstance(Config conf) {
		if (instance == null) {
			instance = new LauncherLogger();
			config = conf;
		}
		if (config == null) {
			config = conf;
		}
		return instance;
	}

	public static LauncherLogger getInstance() {
		return getInstance(null);
	}

	private LauncherLogger() {
		root = Logger.getLogger("");
	}

	public void init() throws Exception {
		root.setLevel(Level.ALL);

		File path = null;
		if (config != null) {
			AbstractCommand cmdPath = config.getCommand("-sysout-path");
			if (cmdPath != null) {
				String valPath = cmdPath.getParameter(0);
				if (valPath != null) {
					File vp = new File(valPath);
					if (Config.isFolderHasRight(vp.getParentFile())) {
						path = vp;
					}
				}
			}
		}
		if (path == null) {
			// The temp file name starts with baseLogPath, which concatSysout later uses to find
			// log files in this folder.
			path = File.createTempFile(baseLogPath, ".txt");
		}

		logFolder = path.getParentFile();

		// reset removes the handlers from every logger, including any added by an earlier init, so
		// calling init again does not duplicate output.
		LogManager.getLogManager().reset();

		// Limit 0 means no size limit, count 1 means a single file, and append false truncates an
		// existing file.
		FileHandler fileHandler = new FileHandler(path.getAbsolutePath(), 0, 1, false);
		fileHandler.setLevel(Level.ALL);
		fileHandler.setFormatter(new LauncherLogFormatter());
		root.addHandler(fileHandler);

		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(Level.ALL);
		consoleHandler.setFormatter(new LauncherLogFormatter());
		root.addHandler(consoleHandler);

		log(" --> Log path: " + path.getAbsolutePath() + "  <--");
	}

	public void log(String msg) {
		log(Level.INFO, msg, null);
	}

	public void log(Level lvl, String msg) {
		log(lvl, msg, null);
	}

	public void log(Level lvl, Throwable err) {
		log(lvl, null, err);
	}

	public void log(Level lvl, String msg, Throwable err) {
		root.log(lvl, msg, err);
	}

	public static Config getConfig() {
		return config;
	}

	public static void setConfig(Config config) {
		LauncherLogger.config = config;
	}

	ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	public void flush() {
		log(Level.INFO, "FLUSH STREAM ");
		// The exit is scheduled before the upload, so the process ends after five seconds even if
		// the upload is slow; shutdown below still lets this delayed task run.
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				System.exit(0);
			}
		}, 5000, TimeUnit.MILLISECONDS);

		String allLogs = concatSysout();
		Logger root = Logger.getLogger("");
		root.setLevel(Level.ALL);
		ArrayList<LogRecord> logRecords = new ArrayList<>();

		// A line starting with a WARNING, SEVERE or INFO tag starts a new record; any other line
		// is appended to the current record with its newline restored. Example: "<SEVERE>"
		// followed by two trace lines gives one SEVERE record, without the tag. Text before the
		// first tag has no level and is dropped.
		String[] logs = allLogs.split("\n");
		LogConcat cumul = new LogConcat();
		for (String log : logs) {
			if (log.startsWith("<" + Level.WARNING.getLocalizedName() + ">")) {
				if (cumul.isReadyToFlush()) {
					logRecords.add(new LogRecord(cumul.level, cumul.log));
				}
				cumul = new LogConcat();
				cumul.level = Level.WARNING;
				cumul.append(log.substring(("<" + cumul.level.getLocalizedName() + ">").length()));
			} else if (log.startsWith("<" + Level.SEVERE.getLocalizedName() + ">")) {
				if (cumul.isReadyToFlush()) {
					logRecords.add(new LogRecord(cumul.level, cumul.log));
				}
				cumul = new LogConcat();
				cumul.level = Level.SEVERE;
				cumul.append(log.substring(("<" + Level.SEVERE.getLocalizedName() + ">").length()));
			} else if (log.startsWith("<" + Level.INFO.getLocalizedName() + ">")) {
				if (cumul.isReadyToFlush()) {
					logRecords.add(new LogRecord(cumul.level, cumul.log));
				}
				cumul = new LogConcat();
				cumul.level = Level.INFO;
				cumul.append(log.substring(("<" + Level.INFO.getLocalizedName() + ">").length()));
			} else {
				cumul.append("\n" + log);
			}

		}
		if (cumul.isReadyToFlush()) {
			logRecords.add(new LogRecord(cumul.level, cumul.log));
		}
		LogHandler logHandler = new LogHandler("http://www.launcher.example/");
		logHandler.setBuffer(logRecords);
		logHandler.flush();

		executor.shutdown();
	}

	/**
	 * Collects the text of one record; isReadyToFlush keeps it only if it has a level and
	 * non-empty text.
	 */
	private class LogConcat {
		Level level;
		String log;

		public void append(String s) {
			if (log == null) {
				log = s;
			} else {
				log += s;
			}
		}

		public boolean isReadyToFlush() {
			return level != null && log != null && log.length() > 0;
		}

	}

	/**
	 * Closes System.out and sends System.out and System.err to a stream that discards all output.
	 * It then returns the contents of every file in logFolder whose name starts with baseLogPath,
	 * oldest first, including files left by earlier runs, and marks each for deletion at exit.
	 */
	public String concatSysout() {

		StringBuilder sb = new StringBuilder();
		try {
			File tempFolder = logFolder;

			System.out.flush();
			System.out.close();

			System.setOut(new PrintStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
				}
			}));
			System.setErr(System.out);

			// If init never ran, logFolder is null; the resulting exception is caught and an empty
			// string is returned.
			if (tempFolder.exists()) {
				File[] allFiles = tempFolder.listFiles((dir, name) -> {
					return name.startsWith(baseLogPath);
				});

				Arrays.sort(allFiles, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						return Long.compare(o1.lastModified(), o2.lastModified());
					}
				});

				for (File f : allFiles) {
					if (f.getName().startsWith(baseLogPath)) {
						sb.append(Util.readFile(f));
						f.deleteOnExit();
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

}
