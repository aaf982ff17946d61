/*
 * Holds the list of configuration* subfolders of the install folder and the folder name that the
 * launch passes as osgi.configuration.area. setConfigPropFromFoundFiles fills that list, which the
 * delete, count and log methods read. The name starts as /configuration and takes the newest
 * folder's name when one is found. A full flush resets it to /configuration, or to a random
 * suffixed name when some folder could not be deleted.
 */
package ca.ralvivio.launcher3.config;

import ca.ralvivio.launcher.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Tracks the OSGi "configuration*" folders of the root folder, where the launch points
 * osgi.configuration.area, and the name used at launch.
 * configFileName always starts with "/".
 */
public class ConfigFileManager {
	private ArrayList<File> configFiles = new ArrayList<>();
	private File installFile;
	public String configFileName;

	public ConfigFileManager(File installFile) {
		this.installFile = installFile;
		configFileName = "/configuration";
	}

	/**
	 * When listFiles returns null, for a missing or unreadable folder, nothing is added.
	 */
	private void findConfigFiles() {
		File[] files = installFile.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && f.getName().startsWith("configuration")) {
					configFiles.add(f);
				}
			}
		}
	}

	public void setConfigPropFromFoundFiles() {
		findConfigFiles();
		File f = getMustRecentConfigFolder(); // Select the most recently modified folder.
		if (f != null) {
			configFileName = "/" + f.getName();
		}
	}

	private File getMustRecentConfigFolder() {
		File f = null;
		for (File ff : configFiles) {
			// Only a strictly newer folder replaces the current pick, so on equal times the first
			// one listed is kept; an empty list returns null.
			if (f == null || f.lastModified() < ff.lastModified()) {
				f = ff;
			}
		}
		return f;
	}

	public int getNumberOfFile() {
		return configFiles.size();
	}

	public void tryToFlushAllConfigs() throws Exception {
		boolean allDelete = true;
		for (File ff : configFiles) {
			boolean delF = Util.deleteDirectory(ff);
			LauncherLogger.getInstance(null).log(Level.INFO, "Try to delete config file '" + ff.getName() + "' : " + delF);
			allDelete = allDelete && delF;
		}
		if (allDelete) {
			configFileName = "/configuration";
		} else {
			// If any folder survived deletion, a fresh suffixed name is used so the launch does
			// not point at a folder that still exists.
			configFileName = "/configuration" + Util.randFileSuffix(5);
		}
	}

	public void tryToFlushAllConfigsButNotLast() throws Exception {
		File f = getMustRecentConfigFolder(); // Select the most recently modified folder.
		boolean allDelete = true;
		for (File ff : configFiles) {
			// Comparing references works here because f was taken from this same list.
			if (ff != f) {
				boolean delF = Util.deleteDirectory(ff);
				LauncherLogger.getInstance(null).log(Level.INFO, "Try to delete config file '" + ff.getName() + "' : " + delF);
				allDelete = allDelete && delF;
			}
		}
		if (!allDelete) {
			LauncherLogger.getInstance(null).log(Level.SEVERE, new Exception("Unable to delete old unused folder"));
		}
	}

	public void logConfigFiles() {
		LauncherLogger.getInstance(null).log(Level.INFO, "List of Ofys config folders:");
		for (File ff : configFiles) {
			LauncherLogger.getInstance(null).log(Level.INFO, "\t-" + ff.getName());
		}
	}
}
