/*
 * Runs the launcher under the "ofystest2" configuration. It sets the shared static logger and
 * config, calls a fixed list of command-line handlers, then either only checks versions or
 * validates, installs and starts through launchOfys. A configuration failure is kept and rethrown
 * inside the main try, so it is handled by type like any other error. The finally block flushes
 * the log and closes the frame afterwards.
 */
package ca.ralvivio.launcher3;

import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.LauncherLogger;
import ca.ralvivio.launcher3.download.CancelException;
import ca.ralvivio.launcher3.exception.NotToSendException;
import ca.ralvivio.launcher3.exception.PopupInformationException;
import ca.ralvivio.launcher3.exception.PopupInformationWithQuestionException;
import ca.ralvivio.launcher3.exception.QuietException;

import java.util.logging.Level;

import javax.swing.JOptionPane;

public class OfysLauncherTest2 extends Config {



	protected OfysLauncherTest2() throws Exception {
		super("ofystest2");
	}

	public static void main(String[] args) {
		logger = LauncherLogger.getInstance(null);

		// If logger.init also throws, that exception replaces the configuration error as the one
		// reported.
		Exception errToDiffer = null;
		try {
			config = Config.getInstance("ofystest2",args);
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

			// The handlers are called in this fixed order, each one whether or not its option was
			// given.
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


			// A version check ends the run without launching anything.
			if (Config.haveCommand("-check-version") || Config.haveCommand("-versioninfo")) {
                checkVersion();
			} else {
				// Either -skip-validation or -launch-direct bypasses update and validation and
				// goes straight to startFrame and launchOfys.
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



			// The first matching type wins. Only the question dialog can lead to a second
			// launchOfys, and only when its first button (index 0) is chosen; the default button
			// and a closed dialog both skip it.
			if (ex instanceof  NotToSendException) {
				logger.log(Level.INFO, "Something gone wrong... but it's not so important:", ex);
			} else
			if (ex instanceof PopupInformationWithQuestionException) {
				logger.log(Level.SEVERE,ex);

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
						// A failure of this second attempt is logged and shown, and finally still runs.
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
			// -no-flush logs the log folder path instead of flushing.
			if (Config.haveCommand("-no-flush")) {
				logger.log("Log are in "+logger.logFolder.getAbsolutePath());
			} else {
				logger.flush();
			}
			closeFrame();
		}
	}



}
