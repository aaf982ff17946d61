/*
 * Starts the launcher under the "ofys" configuration and runs a fixed sequence of command-line
 * handlers. It then either only checks versions, or validates, repairs and starts the application
 * through launchOfys. The static logger and config fields inherited from Config are set first, and
 * every later step uses them. launchOfys picks a Java 8 runtime, merges OSGi properties into the
 * configuration's property set, and builds one command line for the Equinox launcher. It starts
 * that command as a separate process without waiting for it. Errors end in a dialog or a log entry
 * chosen by exception type.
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

public class OfysLauncher extends Config {



	protected OfysLauncher() throws Exception {
		super("ofys");
	}

	public static void main(String[] args) {
		logger = LauncherLogger.getInstance(null);

		// A configuration failure is held here rather than returned, so it is rethrown inside the
		// next try and still reaches the typed handlers and the finally block. If logger.init also
		// throws, that exception replaces the first one.
		Exception errToDiffer = null;
		try {
			config = Config.getInstance("ofys",args);
			LauncherLogger.setConfig(config);
		} catch  (Exception e) {
			try {
				errToDiffer = e;
				logger.init(); // in case of error on logger initialisation, we solve it...
				logger.log(Level.SEVERE,e);
			} catch (Exception e1) {
				errToDiffer = e1;
				e1.printStackTrace();
			}
		}

		try {
			if (errToDiffer!=null) {
				throw errToDiffer;
			}
			logger.log("List arguments: ");
			for (String s : args) {
				logger.log("  "+s);
			}

			// The handlers run in this fixed order, so -wait is handled before any shortcut or
			// proxy work, and each one is called whether or not its option was given.
			Config.findCommandAndExcute("-wait");
            Config.findCommandAndExcute("-create-shortcut");
            Config.findCommandAndExcute("-build-proxy");
            Config.findCommandAndExcute("-know-install");
            Config.findCommandAndExcute("-help");
            Config.findCommandAndExcute("-h");
            Config.findCommandAndExcute("-change-langage");
            Config.findCommandAndExcute("-launch-direct");
            Config.findCommandAndExcute("-no-shortcut");
            Config.findCommandAndExcute("-update-ofys");


			// A version check ends the run here: neither branch below executes, so nothing is
			// launched.
			if (Config.haveCommand("-check-version") || Config.haveCommand("-versioninfo")) {
                checkVersion();
			} else {
				// Update, validation and install run only when neither -skip-validation nor
				// -launch-direct is given; either option goes straight to startFrame and
				// launchOfys.
				if ((!Config.haveCommand("-skip-validation")) && (!Config.haveCommand("-launch-direct"))) {
					startFrame();
					if (Config.haveCommand("-update-launcher") || Config.haveCommand("-updatelaunchercopy")) {
					    updateLauncher();
					} else {
					    cleanUpdateFolder();
					}
	
					checkLauncher();
	
					// The result of isInstallValid(true) is not checked, so launchOfys runs after
					// installOfys either way.
					if (!isInstallValid()) {
						logger.log("Installation is not valid.  Update/install ofys.");
						installOfys();
						isInstallValid(true);
						launchOfys();
					} else {
						launchOfys();
					}
				} else {
					startFrame();
					launchOfys();
				}
			}

		} catch (Exception ex) {



			// The instanceof tests run top to bottom and the first match decides, so an exception
			// of more than one of these types gets the earlier handling. NotToSendException,
			// QuietException and CancelException are only logged, with no dialog.
			if (ex instanceof  NotToSendException) {
				logger.log(Level.INFO, "Something gone wrong... but it's not so important:", ex);
			} else
			if (ex instanceof PopupInformationWithQuestionException) {
				logger.log(Level.SEVERE,ex);

				// The default button is choices[1], so Enter cancels. Only index 0 launches
				// anyway; closing the dialog returns -1 and does nothing.
				Object[] choices = { "Lancer alys", "Annuler" };
				int n = JOptionPane.showOptionDialog(null,
						"Un problème est survenu:\n"+
								ex.getMessage(), "Lancement alys",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE,
						null, choices, choices[1]);
				if (n==0) {
					try {
						logger.log(Level.WARNING,"Va quand meme tenter de lancer ofys");
						// A failure of this second attempt is logged and shown, and the finally
						// block still runs.
						launchOfys();
					} catch (Exception e) {
						logger.log(Level.SEVERE, e);
						JOptionPane.showMessageDialog(null, "Un problème est survenu:\n" + e.getMessage(), "Lancement alys", JOptionPane.ERROR_MESSAGE);
					}
				}

			} else
			if (ex instanceof PopupInformationException) {
				logger.log(Level.SEVERE,ex);
				JOptionPane.showMessageDialog(null,
						"Un problème est survenu:\n"+
								ex.getMessage(), "Lancement alys",
						JOptionPane.ERROR_MESSAGE);
			} else 
			if (ex instanceof QuietException) {
				logger.log(Level.SEVERE,ex);
			} else 
			if (ex instanceof CancelException) {
				logger.log(Level.WARNING,"CANCEL THE DONWLOAD",ex);
			} else {
				logger.log(Level.SEVERE, ex);
				JOptionPane.showMessageDialog(null,
						"Un problème est survenu:\n"+
								ex.getMessage(), "Lancement alys",
						JOptionPane.ERROR_MESSAGE);
			}
		} finally {
			// With -no-flush the logger is not flushed and only its folder path is logged;
			// closeFrame runs after success and after any handled exception.
			if (Config.haveCommand("-no-flush")) {
				logger.log("Log are in "+logger.logFolder.getAbsolutePath());
			} else {
				logger.flush();
			}
			closeFrame();
		}
	}



	/**
	 * The reference is final, but its single slot can still be assigned.
	 */
	private static final DownloadProgressDialog[] monitor = new DownloadProgressDialog[1];


	public static void launchOfys() throws Exception {

		// saveLangageFile runs first, so it has already run even when the OS check below returns
		// without launching.
		config.saveLangageFile();

		File ofysDir = config.getRootFolder();

		logger.log("Lancement d'Ofys");
		String options = "";
		String javaExe = "java.exe";
		String binFolder = "";

		// Only Windows and macOS get a search list. On any other OS it stays null and the method
		// returns after logging, without starting a process and without throwing, so main ends
		// normally.
		String[] searchJavaFolder = null;
		if (Util.isWindows()) {
			options += "-Xms256m -Xmx896m";
			searchJavaFolder = new String[]{"C:/Program Files/Zulu", "C:/Program Files/Java", "C:/Program Files (x86)/Java"};
			binFolder = "/bin/";
		} else if (Util.isMac()) {
			options += " -XstartOnFirstThread -Xms256m -Xmx896m -XX:MaxPermSize=256m -Xdock:icon=\"" + ofysDir + "/Ofys/appIcon.icns\" -Dorg.eclipse.swt.internal.carbon.smallFonts";
			searchJavaFolder = new String[]{"/Library/Java/JavaVirtualMachines"};
			binFolder = "/Contents/Home/bin/";
			javaExe = "java";
		}
		if (searchJavaFolder == null) {
			logger.log(Level.SEVERE, "----- > searchJavaFolder is null (is not windows nor mac!) < ---------");
			return;
		}


		// pick the most recently modified Java 8 installation
		boolean foundIt = false;
		// Roots are tried in the listed order, newest entry first within each. The first entry
		// whose name contains "zulu-8" or "1.8.0" and whose java binary exists wins. For example,
		// "C:/Program Files/Java/jdk1.8.0_202" gives "C:/Program
		// Files/Java/jdk1.8.0_202/bin/java.exe", which is wrapped in quotes so the path with
		// spaces stays one token.
		for (String jf : searchJavaFolder) {
			logger.log(Level.INFO, "Looking for Java in: " + jf);
			File file = new File(jf);
			if (file.isDirectory()) {
				File[] arrFiles = file.listFiles();
				List<File> lstFiles = new ArrayList<>();
				lstFiles.addAll(Arrays.asList(arrFiles));
				// Sorts by lastModified, descending; entries with equal times keep their listing
				// order because List.sort is stable.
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
					if ((f.indexOf("zulu-8") > -1) || (f.indexOf("1.8.0") > -1)) {
						String candidate = jf + "/" + f + binFolder + javaExe;
						if (new File(candidate).exists()) {
							foundIt = true;
							logger.log(Level.INFO, "Java selected: " + candidate);
							javaExe = "\"" + candidate + "\"";
							break;
						}
					}
				}
			}
			// Stops at the first root that gave a match; if none did, javaExe keeps its bare name
			// "java.exe" or "java".
			if (foundIt) {
				break;
			}
		}
		
		Map<String, String> env = new HashMap<String, String>();
		env.put("osgi.bundles",
				"javax.annotation@1:start,javax.annotation-api@1:start,org.eclipse.equinox.ds@1:start,org.eclipse.osgi.services@1:start,org.eclipse.osgi.util@1:start,org.apache.felix.scr@1:start,javax.ws.rs.jsr311-api@-1:start,com.sun.jersey.core@1:start,com.sun.jersey.client@1:start,com.sun.jersey.contribs.jersey-apache-client4@1:start,org.eclipse.equinox.common@2:start,org.eclipse.osgi@-1:start,org.eclipse.update.configurator@3:start,org.eclipse.core.runtime@start");
		env.put("osgi.clean", "true");
		// The root folder and the config file name are joined with no separator between them.
		env.put("osgi.configuration.area", ofysDir+config.getConfigFileManager().configFileName);
		env.put("osgi.instance.area", ofysDir+"/instance");
		env.put("osgi.sharedConfiguration.area", ofysDir+"/shared");
		env.put("osgi.user.area", ofysDir+"/user");
		env.put("eclipse.ee.install.verify", "true");
		env.put("eclipse.product", "ca.ralvivio.ofys.ui.intro.product");
		env.put("osgi.splashPath", "platform:/base/plugins/ca.ralvivio.ofys.ui.intro");
		
		
		

		// putAll overwrites keys that already exist, so these values win over any entries of the
		// same name. Every entry in the set, not only these, becomes a -D option below.
		config.getOfysProperties().putAll(env);

		List<String> classpath = new ArrayList<>();

		// Only the launcher jar goes on the classpath; a null result or the literal string "null"
		// is skipped when the option is built.
		String launcherJar = Util.findFileNoVersionRecursive2(ofysDir,"org.eclipse.equinox.launcher_");
		classpath.add(launcherJar);

		StringBuilder commandBuilder = new StringBuilder(1000);
		commandBuilder.append(javaExe);
		commandBuilder.append(" ").append(options);


		// Each property becomes -Dkey="value", in the property set's iteration order, which is not
		// sorted.
		for (Map.Entry<Object,Object> e : config.getOfysProperties().entrySet()) {
			commandBuilder.append(" -D").append(e.getKey()).append("=\"").append(e.getValue()).append("\"");
		}

		commandBuilder.append(" -classpath \"");
		for (String cp : classpath) {
			if (cp!=null && (!"null".equals(cp))) {
				commandBuilder.append(cp).append(";");
			}
		}
		// Drops the trailing ";". For example, one jar "a.jar" gives -classpath "a.jar", and none gives "".
		if (commandBuilder.charAt(commandBuilder.length() - 1) == ';') {
			commandBuilder.deleteCharAt(commandBuilder.length() - 1);
		}
		commandBuilder.append("\" ");

		String launcherClass = "org.eclipse.equinox.launcher.Main";
		commandBuilder.append(" ").append(launcherClass).append(" ");
		commandBuilder.append(" -name Ofys -persistState false -clearPersistedState");
		// Windows shows the splash screen and macOS suppresses it; because of the early return, no
		// other OS reaches this point.
		if (Util.isWindows()) {
			commandBuilder.append(" -showsplash");
		} else if (Util.isMac()) {
			commandBuilder.append(" -nosplash");
		}
		String command = commandBuilder.toString();

		logger.log(Level.INFO, "----- > LAUNCH OFYS WITH < ---------");
		logger.log(Level.INFO, "applicationDir=" + ofysDir.getAbsolutePath());
		logger.log(Level.INFO, "command=" + command);
		// On macOS the command goes into a temporary script run by /bin/sh. The script first
		// changes into the root folder, and the shell honours the quotes around paths, whereas
		// Runtime.exec on a single string splits on whitespace only.
		if (Util.isMac()) {
			if (Config.haveCommand("-build-bat")) {
				// The saved copy holds only the command line, without the change of directory.
				File bat = new File(ofysDir, "/ofys.sh");
				Util.saveToFile(bat, command);
			}
			File file = File.createTempFile("launch", "sh");
			String script = "cd \"" + ofysDir.getAbsolutePath() + "\"\n" +
                    command + "\n";
			Util.saveToFile(file, script);
			file.setExecutable(true);
			// deleteOnExit removes the script when this launcher's JVM exits, not when the started
			// process ends.
			file.deleteOnExit();
			Runtime.getRuntime().exec(new String[]{"/bin/sh", file.getAbsolutePath()});
		} else {
			if (Config.haveCommand("-build-bat")) {
				File bat = new File(ofysDir, "/ofys.bat");
				Util.saveToFile(bat, command);
			}
			// Runs with the root folder as working directory and does not wait, so main's finally
			// block proceeds while the started process keeps running.
			Runtime.getRuntime().exec(command, null, ofysDir);
		}
		logger.log(Level.INFO, "----- > LAUNCH OFYS WITH < ---------");
	}

}
