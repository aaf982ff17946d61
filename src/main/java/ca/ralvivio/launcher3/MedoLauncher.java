/*
 * Checks, installs and starts a desktop application. main reads the configuration from the
 * arguments and runs the startup commands. It then prints a version check, launches directly, or
 * shows a splash frame. In that last case it makes sure the launcher jar matches its remote file
 * list, installs or updates the application when its file diff is not empty, and starts it as a
 * separate java process. Every failure travels as an exception to the single catch in main, whose
 * exception type picks silent logging, an error dialog, or a dialog offering to launch anyway. The
 * static config, log, frame and monitor fields are shared by all methods.
 */
package ca.ralvivio.launcher3;

import ca.ralvivio.launcher.util.StreamGobbler;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.AbstractCommand;
import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.FileDiff;
import ca.ralvivio.launcher3.config.LauncherLogger;
import ca.ralvivio.launcher3.downlaod.CancelException;
import ca.ralvivio.launcher3.downlaod.DownloadProgressDialog;
import ca.ralvivio.launcher3.downlaod.SiteProvider;
import ca.ralvivio.launcher3.exception.NoMoreDownloadProdiderException;
import ca.ralvivio.launcher3.exception.NotToSendException;
import ca.ralvivio.launcher3.exception.PopupInformationException;
import ca.ralvivio.launcher3.exception.PopupInformationWithQuestionException;
import ca.ralvivio.launcher3.exception.QuietException;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MedoLauncher {
	public static final String LAUNCHER_VERSION = "3.2.0";
	public static final String CONFIG_FILE = "ca/ralvivio/launcher3/ressources/config.properties";
	/**
	 * Splash window set by startFrame; it stays null on paths that never show it, which is why the
	 * finally block in main checks it before disposing.
	 */
	public static JFrame frame;
	/**
	 * Set only when Config.init succeeds; haveCommand treats null as no command, so the finally
	 * block still works after a failed init.
	 */
	public static Config config;
	public static LauncherLogger log;
	
	public static void main(String[] args) {
		// Fetched before config so the catch below can log an init failure, after initialising the
		// logger explicitly.
		log = LauncherLogger.getInstance();
		// If init fails, the error is logged and thrown again in the next try, so it reaches the
		// dialogs and the finally block with config unset.
		Exception errToDiffer = null;
		try {
			config = Config.init(args);
		} catch (Exception e) {
			errToDiffer = e;
			try {
				log.init();
				log.log(Level.SEVERE,e);
			} catch (Exception e1) {
				// A failure while logging falls back to a printed stack trace, so the original
				// init exception is still rethrown below.
				e1.printStackTrace();
			}
		}
		try {
			if(errToDiffer != null) {
				throw errToDiffer;
			}
			// Startup commands, executed in this order
			log.log("List arguments: ");
			for(String arg: args) {
				log.log("  "+arg);
			}
			// Each call runs its command only when the arguments contain it; config is non-null
			// here because a failed init was already rethrown.
			findCommandAndExcute("-wait");
			findCommandAndExcute("-create-shortcut");
			findCommandAndExcute("-build-proxy");
			findCommandAndExcute("-know-install");
			findCommandAndExcute("-help");
			findCommandAndExcute("-h");
			findCommandAndExcute("-change-langage");
			findCommandAndExcute("-flush-bin");
			findCommandAndExcute("-launch-direct");
			findCommandAndExcute("-no-shortcut");

			// The branches are exclusive and tested in this order: a version check wins over
			// -launch-direct, and -launch-direct skips both the launcher check and the install
			// validation. checkVersion always throws, so that branch ends in the catch below.
			if(haveCommand("-check-version") || haveCommand("-versioninfo")) {
				checkVersion();
			} else if(haveCommand("-skip-validation") || haveCommand("-launch-direct")) {
				startFrame();
				launchMedoffice();
			} else {
				startFrame();
				if(haveCommand("-update-launcher") || haveCommand("-updatelaunchercopy")) { // relaunched from the temporary copy after downloading the launcher
					updateLauncher(); // copy this in good place
				} else {
					// On a normal start, temporary and update folders left by an earlier
					// self-update are removed.
					cleanUpdateFolder();
				}
				// Runs after updateLauncher, so a freshly copied jar is what gets checked; it may
				// relaunch from a temporary copy and end this run by throwing.
				checkLauncher();
				if(!isInstallValid()) {
					log.log("Installation is not valid.  Update/install Medoffice.");
					installMedoffice();
					// Validating again with throwErrorOnFalse turns a diff that is still not empty
					// after installing into a popup listing the files, so the launch below is
					// skipped.
					isInstallValid(true);
					launchMedoffice();
				} else {
					launchMedoffice();
				}
			}
		} catch (Exception ex) {
			// NotToSendException marks a planned early exit, such as after a version check or a
			// relaunch, so it is logged at INFO with no dialog.
			if(ex instanceof NotToSendException) {
				log.log(Level.INFO,"Something gone wrong... but it's not so important:",ex);
			} else if(ex instanceof PopupInformationWithQuestionException) {
				log.log(Level.SEVERE,ex);
				String[] choices = { "Lancer Medoffice", "Annuler" };
				// 0 is the first choice, "Lancer Medoffice"; closing the dialog returns -1. Errors
				// from that launch attempt are logged and shown.
				int response = JOptionPane.showOptionDialog( null, "Un problème est survenu:\n" + ex.getMessage(), "Lancement Med-Office", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, choices, "Annuler");
				if(response == 0) {
					try {
						log.log(Level.WARNING,"Va quand meme tenter de lancer Med-Office");
						launchMedoffice();
					} catch (Exception e) {
						log.log(Level.SEVERE,e);
						JOptionPane.showMessageDialog(null, "Un problème est survenu:\n" + e.getMessage(), "Lancement Med-Office", JOptionPane.ERROR_MESSAGE);
					}
				}
			} else if(ex instanceof PopupInformationException) {
				log.log(Level.SEVERE,ex);
				JOptionPane.showMessageDialog(null, "Un problème est survenu:\n" + ex.getMessage(), "Lancement Med-Office", JOptionPane.ERROR_MESSAGE);
			} else if(ex instanceof QuietException) {
				log.log(Level.SEVERE,ex);
			} else if(ex instanceof CancelException) {
				// A cancelled download is only logged; the user gets no dialog.
				log.log(Level.WARNING,"CANCEL THE DONWLOAD", ex);
			} else {
				log.log(Level.SEVERE,ex);
				JOptionPane.showMessageDialog(null, "Un problème est survenu:\n" + ex.getMessage(), "Lancement Med-Office", JOptionPane.ERROR_MESSAGE);
			}
		} finally {
			// -no-flush keeps the logs and reports their folder; otherwise they are flushed.
			// Because haveCommand is false while config is unset, an init failure takes the flush
			// path.
			if(haveCommand("-no-flush")) {
				log.log("Log are in "+log.logFolder.getAbsolutePath());
			} else {
				log.flush();
			}
			if(frame != null) {
				frame.dispose();
			}
		}
	}
	
	/**
	 * A deletion failure in either folder only logs a warning, so startup continues. The temp
	 * folder is where downloadAndRelaunchLauncher puts its temporary launcher copy.
	 */
	private static void cleanUpdateFolder() throws Exception {
		File f = new File(Config.getInstance().installFolder, "medoffice/temp/");
		if(f.exists()) {
			if (!Util.deleteDirectory(f)) {
				log.log(Level.WARNING,"Unable to remove temporary launcher in " + f.getAbsolutePath()); //$NON-NLS-1$
			}
		}
		File f2 = new File(Config.getInstance().installFolder, "medoffice/update/");
		if(f2.exists()) {
			if (!Util.deleteDirectory(f2)) {
				log.log(Level.WARNING,"Unable to remove temporary launcher in " + f2.getAbsolutePath()); //$NON-NLS-1$
			}
		}
	}
	/**
	 * Runs inside the temporary copy started with -update-launcher. Under java -jar,
	 * java.class.path is that single jar, which is copied over the installed launcher jar.
	 */
	private static void updateLauncher() throws Exception {
		Config config = Config.getInstance();
		String sPath = System.getProperty("java.class.path"); //$NON-NLS-1$
		File oFile = new File(sPath);
		File dFile =new File(config.installFolder, "/medoffice/launcher/" + "MedoLauncher.jar");
		
		// the file to delete may still be in use, so we will attempt it twice
		if((dFile.exists() && !dFile.delete()) || !oFile.exists()) {
			log.log(Level.WARNING,"Failed to delete at first attemp " + dFile.getAbsolutePath() + " (" + dFile.exists() + ") or does not exist (" + oFile.exists() + ") " + oFile.getAbsolutePath());
			// A 3000 ms pause lets a process still holding the jar exit before the second attempt;
			// a second failure aborts with a popup.
			Thread.sleep(3000);
			if((dFile.exists() && !dFile.delete()) || !oFile.exists()) {
				log.log(Level.SEVERE,"Failed to delete " + dFile.getAbsolutePath() + " (" + dFile.exists() + ") or does not exist (" + oFile.exists() + ") " + oFile.getAbsolutePath());
				throw new PopupInformationException("Impossible de mettre à jour le Lanceur Med-Office."); //$NON-NLS-1$
			}
		}
		
		// The running temporary jar is scheduled for deletion when this JVM exits.
		oFile.deleteOnExit();
		if (!Util.copyFile(oFile, dFile)) {
			log.log(Level.SEVERE,"Failed to copy "+ oFile.getAbsolutePath() + " to " + dFile.getAbsolutePath());
			throw new PopupInformationException("Impossible de mettre à jour le Lanceur Med-Office.");
		}

		// A reported successful copy is confirmed by the target existing; a missing target is
		// still treated as a failure.
		if (dFile.exists()) {
			log.log(dFile.getAbsolutePath() + " is now existing!");
		} else {
			log.log(Level.SEVERE,"Failed to copy somehow "+ oFile.getAbsolutePath() + " to " + dFile.getAbsolutePath());
			throw new PopupInformationException("Impossible de mettre à jour le Lanceur Med-Office.");
		}
	}
	
	/**
	 * hasCheckValid records whether isLauncherValid already ran, since that call recomputes the
	 * launcher diff through setLauncherFilesDif, and the download steps below read that diff from
	 * config.
	 */
	private static void checkLauncher() throws Exception {
		boolean isOki = false;
		boolean hasCheckValid = false;
		File launcher = new File(Config.getInstance().installFolder, "medoffice/launcher/" + "MedoLauncher.jar");
		log.log("--> Check if launcher is valid (" + launcher.getAbsolutePath() + ")");
		if(launcher.exists()) {
			hasCheckValid = true;
			if(isLauncherValid()) {
				isOki = true;
			}
		}
		log.log("launcher is oki? " +isOki);
		log.log("launcher is checked? " +hasCheckValid);
		
		if(!isOki) {
			if(!hasCheckValid) {
				// Called only to compute the launcher diff; its result is ignored.
				isLauncherValid();
			}
			
			// a launcher that cannot be deleted is in use: relaunch from a temporary copy
			if(launcher.exists()) {
				// downloadAndRelaunchLauncher always ends by throwing, so installLauncher is
				// reached only when the old jar was deleted or never existed.
				if(!launcher.delete()) {
					downloadAndRelaunchLauncher();
				}
			}
			installLauncher();
		}
	}
	/**
	 * One-element array so the Runnables passed to invokeAndWait can store the dialog they create.
	 * Each of the three dialog methods overwrites it, and the calling thread reads it once
	 * invokeAndWait returns.
	 */
	private static final DownloadProgressDialog[] monitor = new DownloadProgressDialog[1];
	/**
	 * Builds one java command line: per-OS heap options, every medoProperties entry as a quoted -D
	 * option, the Equinox launcher jar as the classpath, and its Main class. It then starts that
	 * process without waiting for it.
	 */
	public static void launchMedoffice() throws Exception {
		Config config = Config.getInstance();
		config.saveLangageFile();
		File medoDir = new File(config.installFolder,"medoffice");
		
		log.log("Lancement de Med-Office");
		// On macOS this can throw QuietException before any process is started.
		checkJavaVersion();
		String options = ""; //$NON-NLS-1$
		boolean isMac64Only = false;
		if(Util.isWindows()) {
			options += "-Xms256m -Xmx896m"; //$NON-NLS-1$
		} else if (Util.isMac()) {
			log.log(Level.INFO,"IT'S A MAC");
			options += " -XstartOnFirstThread -Xms256m -Xmx896m -XX:MaxPermSize=256m -Xdock:icon=\""+ medoDir + "/appIcon.icns\" -Dorg.eclipse.swt.internal.carbon.smallFonts"; //$NON-NLS-1$
		}
		Map<String,String> env = new HashMap<String, String>();
		// These OSGi and product settings are merged into medoProperties by putAll, replacing
		// same-named keys, and each becomes a -D option.
		env.put("osgi.instance.area", medoDir +"/instance"); 
		// configFileName is appended to the folder path with no separator added here.
		env.put("osgi.configuration.area", medoDir + config.configFileManager.configFileName); //$NON-NLS-1$
		env.put("osgi.user.area",  medoDir +"/user");
		env.put("osgi.sharedConfiguration.area", medoDir + "/shared");
    	env.put("eclipse.ee.install.verify", "true");
    	env.put("osgi.clean", "true");
    	env.put("osgi.bundles", "org.eclipse.equinox.common@2:start,org.eclipse.update.configurator@3:start,org.eclipse.core.runtime@start");
    	env.put("eclipse.product", "ca.ralvivio.intro.product");
    	env.put("osgi.splashPath", "platform:/base/plugins/ca.ralvivio.intro");
    	env.put("eclipse.application", "ca.ralvivio.intro.IntroApplication");
    	config.medoProperties.putAll(env);
    	
		List<String> classpath = new ArrayList<String>();
    	// Found by exact file name anywhere below the application folder; it is the only classpath
    	// entry.
    	String launcherJar = Util.findFileRecursive2(medoDir,"org.eclipse.equinox.launcher_1.2.0.v20110502.jar");
    	classpath.add(launcherJar);
    	
    	StringBuilder commandBuilder = new StringBuilder(1000);
    	if(!isMac64Only) {
    		commandBuilder.append("java");
    	}
    	commandBuilder.append(" ").append(options);
    	// Example: key osgi.clean with value true becomes -Dosgi.clean="true".
    	for(Map.Entry<Object, Object> e:config.medoProperties.entrySet()) {
    		commandBuilder.append(" -D").append(e.getKey()).append("=\"").append(e.getValue()).append("\"");
    	}
    	commandBuilder.append(" -classpath \"");
    	for(String cp: classpath) {
    		commandBuilder.append(cp).append(";");
    	}
    	// Removes the separator after the last entry; the list always has one entry, so for
    	// /app/l.jar the text becomes -classpath "/app/l.jar".
    	commandBuilder.deleteCharAt(commandBuilder.length()-1);
    	commandBuilder.append("\" ");
    	String launcherClass = "org.eclipse.equinox.launcher.Main";
    	commandBuilder.append(" ").append(launcherClass).append(" ");
    	commandBuilder.append(" -showsplash ");
    	String command = commandBuilder.toString();
    	
    	log.log(Level.INFO,"----- > LAUNCH MEDOFFICE WITH < ---------");
    	log.log(Level.INFO,"applicationDir="+ medoDir.getAbsolutePath());
		log.log(Level.INFO,"command="+command);
		
		if(Util.isMac()) {
			if(haveCommand("-build-bat")) {
				File bat = new File(medoDir,"/medoffice.sh");
				Util.saveToFile(bat, command);
			}
			// On macOS the command goes into a temporary shell script that first changes into the
			// application folder; /bin/sh then interprets the quotes in the command, which
			// Runtime.exec with a single string does not.
			File file = File.createTempFile("launch", "sh");
			String script = "cd \"" + medoDir.getAbsolutePath() + "\"\n" + command + "\n";
			Util.saveToFile(file, script);
			
			file.setExecutable(true);
			file.deleteOnExit();
			
			Runtime.getRuntime().exec(new String[] {"/bin/sh",file.getAbsolutePath()});
			if(haveCommand("-build-bat")) {
				File fSh = new File(medoDir,"launch.sh");
				Util.saveToFile(fSh, script);
			}
		} else {
			if(haveCommand("-build-bat")) {
				File bat = new File(medoDir,"/medoffice.bat");
				Util.saveToFile(bat, command);
			}
			// Elsewhere the command runs with the application folder as its working directory;
			// exec returns without waiting.
			Runtime.getRuntime().exec(command, null, medoDir);
		}
		log.log(Level.INFO,"----- > LAUNCH MEDOFFICE WITH < ---------");
	}
	
	
	/**
	 * Shows a progress dialog on the Swing thread, runs the install on the calling thread, then
	 * disposes the dialog in every case. Any install exception is held and rethrown only after
	 * disposal, so the dialog never stays open. The install title is chosen when the application
	 * folder has no installation yet.
	 */
	public static void installMedoffice() throws Exception {
		final boolean isInstall = Config.getInstance().isMedofficeInstallThere(Config.getInstance().installFolder);
		
		// Runs before any dialog appears, so a second concurrent installer is refused with a
		// popup.
		checkAndFlagDownloading();
		
		// Make dialog
		// the install title is used when Med-Office is not installed yet
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				DownloadProgressDialog d = new DownloadProgressDialog();
				if(!isInstall) {
					d.setDialogTitleInstall();
				}
				monitor[0] = d;
				d.getDialog().setLocationRelativeTo(null);
				d.getDialog().setAlwaysOnTop(true);
				d.getDialog().setVisible(true);
			}
		});
		
		Exception ex = null;
		try {
			Config.getInstance().installMedo(monitor[0]);
		} catch (Exception e) {
			ex = e;
		} finally {
			// dispose dialog
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					monitor[0].getDialog().dispose();
				}
			});
		}
		if(ex != null) {
			throw ex;
		}
	}
	
	/**
	 * Uses a flag file holding a millisecond timestamp as a cross-process lock. If the stamp is
	 * under 120000 ms old (2 * 6 * 10000), another launcher counts as busy. Example: a stamp of
	 * 1000000 read at 1050000 gives 50000, so the popup is thrown. A missing or older stamp is
	 * overwritten with the current time and deleted at exit. Content that is not a number makes
	 * parseLong throw.
	 */
	public static void checkAndFlagDownloading() throws Exception {
		Config config = Config.getInstance();
		File flagFile = new File(config.installFolder,"medoffice/installFlag.medoffice");
		if(flagFile.exists()) {
			String contain = Util.readFile(flagFile);
			long flagTime = Long.parseLong(contain);
			long diff = System.currentTimeMillis() - flagTime;
			if(diff < (2 * 6*10000)) { // 2 mins between two installs
				log.log(Level.SEVERE,"Try to launch twice the install!");
				throw new PopupInformationException("Une autre instance du lanceur est déjà en train d'installer ou de mettre à jour Med-Office.");
			} else {
				Util.saveToFile(flagFile, System.currentTimeMillis() + ""); // update the timer
				flagFile.deleteOnExit();
			}
		} else {
			Util.saveToFile(flagFile, System.currentTimeMillis() + "");
			flagFile.deleteOnExit();
		}
	}
	
	
	
	/**
	 * Same dialog handling as installMedoffice around Config.installLauncher, always with the
	 * install title.
	 */
	public static void installLauncher() throws Exception {
		log.log("-->Install launcher");
		
		// Make dialog
        // update the launcher
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				DownloadProgressDialog d = new DownloadProgressDialog();
            	d.setDialogTitleInstall();
                monitor[0] = d;
                d.getDialog().setLocationRelativeTo(null);
                d.getDialog().setAlwaysOnTop(true);
	            d.getDialog().setVisible(true);
			}
		});
		
		Exception ex = null;
		try {
			Config.getInstance().installLauncher(monitor[0]);
		} catch (Exception e) {
			ex = e;
		} finally {
			// dispose dialog
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					monitor[0].getDialog().dispose();
				}
			});
		}
		if(ex != null) {
			throw ex;
		}
	}
	
	/**
	 * Used when the installed launcher jar cannot be deleted. It downloads the first launcher diff
	 * file into medoffice/temp, starts it as a separate process, and never returns normally:
	 * success ends in NotToSendException, which main only logs.
	 */
	public static void downloadAndRelaunchLauncher() throws Exception {
		log.log("-- Will relauncher from somewhere else to be able to install launcher.");
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				DownloadProgressDialog d = new DownloadProgressDialog();
				monitor[0] = d;
                d.getDialog().setLocationRelativeTo(null);
                d.getDialog().setAlwaysOnTop(true);
	            d.getDialog().setVisible(true);
			}
		});
		Exception ex = null;
		try {
			Config config = Config.getInstance();
			SiteProvider provider = config.launcherSiteProvider;
			// download 
			List<FileDiff.FileWrap> toDownloadFiles = config.launcherDiff.getToDownloadFiles();
			// Files to update follow files to download, so index 0 prefers a file that is missing
			// locally.
			toDownloadFiles.addAll(config.launcherDiff.getToUpdateFiles());
			if(toDownloadFiles.isEmpty()) {
				throw new QuietException("We are in process to download launcher for update and there is no file in launcherDiff.. Something gone wrong!");
			}
			FileDiff.FileWrap fw = toDownloadFiles.get(0);
			provider.reset();
			File tempDir = new File(config.installFolder,"medoffice/temp");
			File fi = new File(tempDir, fw.relPath);
			// Rejects a relPath that resolves outside the temp folder, such as one containing ..,
			// before anything there is deleted or written.
			if(!isInsideFolder(tempDir, fi)) {
				throw new QuietException("Launcher file " + fw.relPath + " is not inside " + tempDir.getAbsolutePath());
			}
			log.log("Will relaunch from " + fi.getAbsolutePath());
			if(fi.exists()) {
				if(!fi.delete()) {
					throw new QuietException("Unable to delete " + fi.getAbsolutePath() + " before downloading launcher there...");
				}
			}
			config.downloadFile(fi,fw,monitor[0],provider); 
			
			// launch it
			String cmd = "java -jar " + fi.getName() + " -wait -update-launcher";
			Runtime.getRuntime().exec(cmd, null, fi.getParentFile());
			throw new NotToSendException("Relaunching to update...");
		} catch (Exception e) {
			ex = e;
		} finally {
			// dispose dialog
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					monitor[0].getDialog().dispose();
				}
			});
		}
		if(ex != null) {
			throw ex;
		}
	}
	
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links, with a separator appended to
	 * the base. Example: base /i/temp gives prefix /i/temp/, so /i/temp/a.jar passes, while
	 * /i/temp2/a.jar and the folder itself fail.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	private static boolean isInstallValid() throws Exception {
		return isInstallValid(false);
	}
	/**
	 * Recomputes the application file diff; the install is valid only when nothing must be
	 * deleted, updated or downloaded. With throwErrorOnFalse, a non-empty diff becomes a popup
	 * naming each local file, or a blank entry for a file with no local copy.
	 */
	private static boolean isInstallValid(boolean throwErrorOnFalse) throws Exception {
		log.log(" -- IsInstallValid --");
		Config config = Config.getInstance();
		try {
			config.setMedoFilesDif();
			log.log("to del: " + config.medoDiff.getToDeleteFiles().size());
			log.log("to update: " + config.medoDiff.getToUpdateFiles().size());
			log.log("to download: " + config.medoDiff.getToDownloadFiles().size());
			if(config.medoDiff.getToDeleteFiles().size() == 0 && config.medoDiff.getToUpdateFiles().size() == 0 && config.medoDiff.getToDownloadFiles().size() == 0) {
				return true;
			} else if(throwErrorOnFalse) {
				String files = "L'installation ou la mise-à-jour de Med-Office a échoué.\n\nÀ supprimer ("+config.medoDiff.getToDeleteFiles().size() + ":\n";
				for(FileDiff.FileWrap f: config.medoDiff.getToDeleteFiles()) {
					files += "\t" + (f.localFile == null ? "" : f.localFile.getName()) + "\n";
				}
				files += "À mettre à jour (" + config.medoDiff.getToUpdateFiles().size() + "):\n";
				for(FileDiff.FileWrap f: config.medoDiff.getToUpdateFiles()) {
					files += "\t" + (f.localFile == null ? "" : f.localFile.getName()) + "\n";
				}
				files += "À mettre à télécharger (" + config.medoDiff.getToDownloadFiles().size() + "):\n";
				for(FileDiff.FileWrap f: config.medoDiff.getToDownloadFiles()) {
					files += "\t" + (f.localFile == null ? "" : f.localFile.getName()) + "\n";
				}
				log.log(Level.SEVERE, "Installation is still not valid after update/install ofys.\n" + files);
				throw new PopupInformationException(files);
			} else {
				return false;
			}
		} catch (NoMoreDownloadProdiderException e) {
			boolean mustContinue = true;
			if(mustContinue) {
				return true;
			}
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Same empty-diff test for the launcher files; a non-empty diff is logged and gives false.
	 * Running out of providers again counts as valid.
	 */
	private static boolean isLauncherValid() throws Exception {
		Config config = Config.getInstance();
		try {
			config.setLauncherFilesDif();
			if(config.launcherDiff.getToDeleteFiles().size() == 0 && config.launcherDiff.getToUpdateFiles().size() == 0 && config.launcherDiff.getToDownloadFiles().size() == 0) {
				return true;
			}
		} catch (NoMoreDownloadProdiderException e) {
			boolean mustContinue = true;
			if(mustContinue) {
				return true;
			}
			throw e;
		} catch (Exception e) {
			throw e;
		}
		log.log("Diff is : " + config.launcherDiff);
		return false;
	}
	private static boolean haveCommand(String command) {
		// True whenever config holds a command object for this name; false while config is unset.
		if(config != null && config.getCommand(command) != null) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Commands absent from the arguments are skipped; unlike haveCommand, this dereferences
	 * config, so config must be set.
	 */
	private static void findCommandAndExcute(String command) throws Exception {
		AbstractCommand c = config.getCommand(command);
		if(c != null) {
			log.log("Execute command '" + c + "'");
			c.execute();
		}
	}
	
	/**
	 * Shows an undecorated 500 by 330 splash centred on the screen; on a 1920 by 1080 screen it
	 * sits at x 710, y 375.
	 */
	private static void startFrame() {
		frame = new JFrame("Démarrage de Med-Office...");
		frame.setUndecorated(true);
		
		ImageIcon icon = new ImageIcon(ClassLoader.getSystemResource("ca/ralvivio/launcher3/ressources/logo.png"));
		
		JPanel panel = new JPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent(Graphics g) {
				// The logo is drawn first; since the panel is not opaque, its own painting does
				// not cover it with a background.
				g.drawImage(icon.getImage(), 0, 0, null);
				super.paintComponent(g);
			}
		};
		panel.setOpaque(false);
		
		Dimension sDm = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dDm = new Dimension(500,330);
		int x = (sDm.width/2)-(dDm.width/2);
		int y = (sDm.height/2)-(dDm.height/2);
		
		frame.add(panel);
		frame.setBounds(x,y,dDm.width,dDm.height);
		frame.setVisible(true);
	}

	/**
	 * Prints a marker-delimited block to standard output in which both flags carry the same value,
	 * true when the install diff is not empty, then throws NotToSendException so main ends
	 * quietly.
	 */
	private static void checkVersion() throws Exception {
		boolean isNotOki = !isInstallValid();
		System.out.println("VERSION_CHECK_START");
		System.out.println("newVersionAvailable=" + isNotOki);
		System.out.println("mustUpdateNow=" + isNotOki);
		System.out.println("VERSION_CHECK_END");
		throw new NotToSendException("Checked-Version");
	}
	
	/**
	 * macOS only: runs java -version and reads both output streams on this thread, since run is
	 * called directly, before waitFor.
	 */
	private static void checkJavaVersion() throws Exception {
		// make a java -version
		if (Util.isMac()) {
			Process vCheck = Runtime.getRuntime().exec("java -version");
			StreamGobbler sg = new StreamGobbler(vCheck.getInputStream(), vCheck.getErrorStream());
			sg.run();
			vCheck.waitFor();

			String versionOutput = sg.streamInString;
			log.log(Level.INFO,"cmd line : java -version: \n" + versionOutput);
			// Matching the quote before 1.6 targets the quoted version string: "1.6.0_65" matches,
			// "1.7.0" does not.
			if (versionOutput.contains("\"1.6")) {
				log.log(Level.INFO,"User have a bad version of java and must install java 1.7");
				JOptionPane.showMessageDialog(null, "Vous avez présentement Java 1.6 qui est utilisé pour lancer MED-Office. \nVous devez installer Java 1.7 ( http://www.vendor-site.example/download.html ).\n\nAprès l'installation de de Java 1.7, relancer MED-Office.");
				throw new QuietException("This user have to update his Java");
			} else {
				log.log(Level.INFO,"User have a good version of java.");
			}
		}
	}
}
