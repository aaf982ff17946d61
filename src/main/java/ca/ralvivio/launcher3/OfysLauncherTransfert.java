/*
 * Starts Ofys: it sets up the shared static config and logger, runs the command-line switches in a
 * fixed order, then either checks the version, launches Ofys at once, or updates or cleans the
 * launcher, checks it, installs Ofys when the install is not valid, and launches. launchOfys picks
 * a Java 8 runtime from known folders, newest modified first. It merges OSGi settings into the
 * Ofys properties and starts the Equinox launcher as a separate process in the root folder. Every
 * failure reaches the one catch in main, where the exception type picks a log line, an error
 * dialog, or a dialog offering to launch anyway.
 */
package ca.ralvivio.launcher3;

import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.LauncherLogger;
import ca.ralvivio.launcher3.download.CancelException;
import ca.ralvivio.launcher3.download.DownloadProgressDialog;
import ca.ralvivio.launcher3.exception.NotToSendException;
import ca.ralvivio.launcher3.exception.PopupInformationException;
import ca.ralvivio.launcher3.exception.PopupInformationWithQuestionException;
import ca.ralvivio.launcher3.exception.QuietException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class OfysLauncherTransfert extends Config {

	protected OfysLauncherTransfert() throws Exception {
		super("ofys_transfert");
	}

	public static void main(String[] args) {
		// The logger is fetched before any config exists so that a config failure can still be
		// logged; getInstance(null) leaves its config unset until setConfig runs.
		logger = LauncherLogger.getInstance(null);
		// Holds a setup failure so it is rethrown inside the main try and gets the same dialog
		// handling and final flush as any other error.
		Exception errToDiffer = null;
		try {
			config = getInstance("ofys_transfert", args);
			LauncherLogger.setConfig(config);
		} catch (Exception e) {
			try { // Try to make config log
				errToDiffer = e;
				// With no config set, init cannot read -sysout-path and writes the log to a new
				// temp file.
				logger.init();
				logger.log(Level.SEVERE, e);
			} catch (Exception e1) {
				// If logging setup fails too, that error replaces the config error and is the one
				// reported later.
				errToDiffer = e1;
				e1.printStackTrace();
			}
		}

		try {
			if (errToDiffer != null) {
				throw errToDiffer;
			}
			logger.log("List arguments: ");
			for (String s : args) {
				logger.log("  " + s);
			}
			findCommandAndExcute("-wait"); // this must be the firstCommand
			findCommandAndExcute("-create-shortcut"); // this must be the second Command After wait
			findCommandAndExcute("-build-proxy"); // this one is third

			findCommandAndExcute("-know-install");

			findCommandAndExcute("-help");
			findCommandAndExcute("-h");
			findCommandAndExcute("-change-langage");
			findCommandAndExcute("-launch-direct");
			findCommandAndExcute("-no-shortcut");
			findCommandAndExcute("-update-ofys");

			// A version check takes priority over every other mode; -skip-validation and
			// -launch-direct skip the launcher update, the launcher check and install validation.
			if (haveCommand("-check-version") || haveCommand("-versioninfo")) {
				checkVersion();
			} else if (haveCommand("-skip-validation") || haveCommand("-launch-direct")) {
				startFrame();
				launchOfys();
			} else {

				startFrame();
				// have we to update launcher?

				if (haveCommand("-update-launcher") || haveCommand("-updatelaunchercopy")) {
					updateLauncher();
				} else {
					cleanUpdateFolder();
				}

				checkLauncher();

				// Both branches end in launchOfys; after an install, isInstallValid(true) runs
				// before the launch.
				if (!isInstallValid()) {
					logger.log("Installation is not valid.  Update/install ofys.");
					installOfys();
					isInstallValid(true);
					launchOfys();
				} else {
					launchOfys();
				}
			}
		} catch (final Exception ex) {
			// The exception type decides the outcome: NotToSend, Quiet and Cancel are only logged,
			// the two popup types show a dialog, and any other type shows a generic error dialog.
			if (ex instanceof NotToSendException) {
				logger.log(Level.INFO, "Something gone wrong... but it's not so important:", ex);
			} else if (ex instanceof PopupInformationWithQuestionException) {
				logger.log(Level.SEVERE, ex);

				final String[] choices = { "Lancer Ofys", "Annuler" };
				// Annuler is the option selected at first.
				final int response = JOptionPane.showOptionDialog(null, "Un probl\u00e8me est survenu:\n" + ex.getMessage(),
						"Lancement Ofys", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, choices, "Annuler");
				// Only the first choice, "Lancer Ofys", retries. "Annuler" returns 1 and closing
				// the dialog returns -1. A failed retry is logged and shown.
				if (response == 0) {
					try {
						logger.log(Level.WARNING, "Va quand meme tenter de lancer ofys");
						launchOfys();
					} catch (final Exception x) {
						logger.log(Level.SEVERE, x);
						JOptionPane.showMessageDialog(null, "Un probl\u00e8me est survenu:\n" + x.getMessage(), "Lancement Ofys", JOptionPane.ERROR_MESSAGE);
					}
				}
			} else if (ex instanceof PopupInformationException) {
				logger.log(Level.SEVERE, ex);
				JOptionPane.showMessageDialog(null, "Un probl\u00e8me est survenu:\n" + ex.getMessage(),
						"Lancement Ofys", JOptionPane.ERROR_MESSAGE);
			} else if (ex instanceof QuietException) {
				logger.log(Level.SEVERE, ex);
			} else if (ex instanceof CancelException) {
				logger.log(Level.WARNING, "CANCEL THE DONWLOAD", ex);
			} else {
				logger.log(Level.SEVERE, ex);
				JOptionPane.showMessageDialog(null, "Un probl\u00e8me est survenu:\n" + ex.getMessage(),
						"Lancement Ofys", JOptionPane.ERROR_MESSAGE);
			}
		} finally {
			// -no-flush leaves the log files on disk and only logs their folder; flush uploads
			// them instead and schedules System.exit five seconds later.
			if (haveCommand("-no-flush")) {
				logger.log("Log are in " + logger.logFolder.getAbsolutePath());
			} else {
				logger.flush();
			}
			// startFrame is not called on the version-check path or when setup fails first, so
			// frame can still be null here.
			if (frame != null)
				frame.dispose();
		}
	}

	private static final DownloadProgressDialog[] monitor = new DownloadProgressDialog[1];

	/**
	 * Saves the language file, finds Java, builds the command and starts Ofys as a separate
	 * process, then returns without waiting for it. On a system that is neither Windows nor Mac it
	 * logs and returns without launching.
	 */
	public static void launchOfys() throws Exception {
		config.saveLangageFile();

		File ofysDir = config.getRootFolder();

		logger.log("Lancement d'Ofys");
		String options = "";
		String javaExe = "java.exe";
		String binFolder = "";

		String[] searchJavaFolder = null;

		if (Util.isWindows()) { // Windows code
			options += "-Xms256m -Xmx896m";

			searchJavaFolder = new String[] { "C:/Program Files/Zulu", "C:/Program Files/Java", "C:/Program Files (x86)/Java" };

			binFolder = "/bin/";

		} else if (Util.isMac()) {

			// The dock icon path is quoted because the root folder may contain spaces.
			options += " -XstartOnFirstThread -Xms256m -Xmx896m -XX:MaxPermSize=256m -Xdock:icon=\"" + ofysDir + "/Ofys/appIcon.icns\" -Dorg.eclipse.swt.internal.carbon.smallFonts";

			searchJavaFolder = new String[] { "/Library/Java/JavaVirtualMachines" };
			binFolder = "/Contents/Home/bin/";

			javaExe = "java";

		}

		if (searchJavaFolder == null) {
			logger.log(Level.SEVERE, "----- > searchJavaFolder is null (is not windows nor mac!) < ---------");
			return;
		}

		// If no Java 8 folder matches, javaExe stays the bare name and the system looks it up on
		// the PATH.
		boolean foundIt = false;
		find:
		for (String jf : searchJavaFolder) {
			logger.log(Level.INFO, "Looking for Java in: " + jf);
			File file = new File(jf);
			if (file.isDirectory()) {
				File[] arrFiles = file.listFiles();
				List<File> lstFiles = new ArrayList<File>();
				lstFiles.addAll(Arrays.asList(arrFiles));
				// Newest modified first, so when several runtimes match, the most recently changed
				// one wins. Example: folders modified at 200 and 100 compare as -1, which puts the
				// one at 200 first.
				lstFiles.sort(new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						if (o1.lastModified() > o2.lastModified()) {
							return -1;
						} else if (o1.lastModified() < o2.lastModified()) {
							return 1;
						} else {
							return 0;
						}
					}
				});
				for (File ff : lstFiles) {
					String f = ff.getName();
					logger.log(Level.INFO, "Java found:" + f);
					// Only Java 8 is accepted, known by zulu-8 or 1.8.0 in the folder name; for
					// example jdk1.8.0_201 under C:/Program Files/Java gives C:/Program
					// Files/Java/jdk1.8.0_201/bin/java.exe.
					if (f.indexOf("zulu-8") > -1 || f.indexOf("1.8.0") > -1) {
						String candidate = jf + "/" + f + binFolder + javaExe;

						if (new File(candidate).exists()) {
							foundIt = true;
							logger.log(Level.INFO, "Java selected: " + candidate);
							// Quoted because the path can contain spaces, such as Program Files,
							// and the command is built as one string.
							javaExe = "\"" + candidate + "\"";
							// may have more than one... just take the first.
							break find;
						}
					}
				}
			}
		}

		// These OSGi and Eclipse settings become -D system properties; putAll overwrites any
		// entries with the same name already in the Ofys properties.
		Map<String, String> env = new HashMap<String, String>();
		env.put("osgi.bundles",
				"javax.annotation@1:start,javax.annotation-api@1:start,org.eclipse.equinox.ds@1:start,org.eclipse.osgi.services@1:start,org.eclipse.osgi.util@1:start,org.apache.felix.scr@1:start,javax.ws.rs.jsr311-api@-1:start,com.sun.jersey.core@1:start,com.sun.jersey.client@1:start,com.sun.jersey.contribs.jersey-apache-client4@1:start,org.eclipse.equinox.common@2:start,org.eclipse.osgi@-1:start,org.eclipse.update.configurator@3:start,org.eclipse.core.runtime@start");
		env.put("osgi.clean", "true");

		// configFileName starts with "/", so this gives the root folder followed by /configuration
		// or by the suffixed folder name chosen by ConfigFileManager.
		env.put("osgi.configuration.area", ofysDir + config.getConfigFileManager().configFileName);
		env.put("osgi.instance.area", ofysDir + "/instance");
		env.put("osgi.sharedConfiguration.area", ofysDir + "/shared");
		env.put("osgi.user.area", ofysDir + "/user");
		env.put("eclipse.ee.install.verify", "true");
		env.put("eclipse.product", "ca.ralvivio.ofys.ui.intro.product");
		env.put("osgi.splashPath", "platform:/base/plugins/ca.ralvivio.ofys.ui.intro");

		config.getOfysProperties().putAll(env);

		List<String> classpath = new ArrayList<String>();
		// Only the Equinox launcher jar goes on the classpath. A null result, or the text null, is
		// left out by the loop below.
		String launcherJar = Util.findFileNoVersionRecursive2(ofysDir, "org.eclipse.equinox.launcher_");
		classpath.add(launcherJar);

		StringBuilder commandBuilder = new StringBuilder(1000);
		commandBuilder.append(javaExe);

		commandBuilder.append(" " + options);

		// Each property becomes -Dkey="value"; the quotes keep values with spaces as one argument.
		for (Map.Entry<Object, Object> e : config.getOfysProperties().entrySet()) {
			commandBuilder.append(" -D" + e.getKey() + "=\"" + e.getValue() + "\"");
		}

		commandBuilder.append(" -classpath \"");
		for (String cp : classpath) {
			if (cp != null && !"null".equals(cp)) {
				commandBuilder.append(cp).append(";");
			}
		}
		// Drops the separator after the last entry, if any.
		if (commandBuilder.charAt(commandBuilder.length() - 1) == ';') {
			commandBuilder.deleteCharAt(commandBuilder.length() - 1);
		}
		commandBuilder.append("\" ");

		String launcherClass = "org.eclipse.equinox.launcher.Main";
		commandBuilder.append(" ").append(launcherClass).append(" ");
		// -persistState false and -clearPersistedState make Eclipse start without restoring the
		// saved workbench state.
		commandBuilder.append(" -name Ofys -persistState false -clearPersistedState");

		if (Util.isWindows()) {
			commandBuilder.append(" -showsplash");
		} else if (Util.isMac()) {
			commandBuilder.append(" -nosplash");
		}

		String command = commandBuilder.toString();

		logger.log(Level.INFO, "----- > LAUNCH OFYS WITH < ---------");
		logger.log(Level.INFO, "applicationDir=" + ofysDir.getAbsolutePath());
		logger.log(Level.INFO, "command=" + command);

		// On Mac the command runs through a temporary sh script, so sh parses the quoted arguments
		// and the cd sets the working directory to the root folder.
		if (Util.isMac()) {
			// -build-bat also saves the command as a script in the root folder, so it can be run
			// by hand.
			if (haveCommand("-build-bat")) {
				File bat = new File(ofysDir, "/ofys.sh");
				Util.saveToFile(bat, command);
			}

			File file = File.createTempFile("launch", "sh");
			String script = "cd \"" + ofysDir.getAbsolutePath() + "\"\n" + command + "\n";
			Util.saveToFile(file, script);

			file.setExecutable(true);
			// The temporary script is deleted when this launcher JVM exits.
			file.deleteOnExit();

			Runtime.getRuntime().exec(new String[] { "/bin/sh", file.getAbsolutePath() });
		} else {
			if (haveCommand("-build-bat")) {
				File bat = new File(ofysDir, "/ofys.bat");
				Util.saveToFile(bat, command);
			}

			// On Windows the single string is split into arguments by exec and runs with the root
			// folder as its working directory.
			Runtime.getRuntime().exec(command, null, ofysDir);
		}
		logger.log(Level.INFO, "----- > LAUNCH OFYS WITH < ---------");

	}

}
