/*
 * Dumps diagnostics to the launcher log. It writes a recursive file listing of a subfolder of the
 * configured root, JVM memory figures in KiB, the running task list on Windows, and then every
 * Java system property and environment variable with keys padded to 30 characters. It ends by
 * throwing NotToSendException, so control leaves through that exception after the report.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.LauncherLogger;
import ca.ralvivio.launcher3.exception.NotToSendException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class KnowInstallCommand extends AbstractCommand {

	public KnowInstallCommand() {
	}

	@Override
	public String getCommandName() {
		return "-know-install";
	}

	@Override
	public int getMaxParameter() {
		return 0;
	}

	@Override
	public boolean isValidParameter(String value) {
		return false;
	}

	@Override
	public void execute(Config config) throws Exception {
		LauncherLogger log = LauncherLogger.getInstance(null);
		log.log(Level.SEVERE, "--Installation information--");
		log.log(Level.INFO, "-----------------------------------------------");
		log.log(Level.INFO, "--  know-install  ---");
		log.log(Level.INFO, "-----------------------------------------------");
		log.log(Level.INFO, "-- List of file in install path --");

		// Paths are joined one per line and logged as a single entry.
		String pathInfo = "";
		for (String s : Util.listFileRecursiveFromDirectory(new File(config.getRootFolder(), "Ofys"))) {
			pathInfo += s + "\n";
		}
		log.log(Level.INFO, pathInfo);

		log.log(Level.INFO, "-- JVM memory usage --");
		Runtime runtime = Runtime.getRuntime();
		NumberFormat format = NumberFormat.getInstance();
		long maxMemory = runtime.maxMemory();
		long allocatedMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		log.log(Level.INFO, "free memory: " + format.format(freeMemory / 1024));
		log.log(Level.INFO, "allocated memory: " + format.format(allocatedMemory / 1024));
		log.log(Level.INFO, "max memory: " + format.format(maxMemory / 1024));
		// Total free memory is free plus the heap not yet allocated. For example, max 1,048,576
		// KiB, allocated 262,144 and free 100,000 give 100,000 + 786,432 = 886,432 KiB.
		log.log(Level.INFO, "total free memory: " + format.format((freeMemory + (maxMemory - allocatedMemory)) / 1024));

		if (Util.isWindows()) {
			log.log(Level.INFO, "-- List active task --");
			try {
				// Runs tasklist.exe from the windir system32 folder and logs its output line by
				// line. Any failure prints a stack trace, and the rest of the report continues.
				Process p = Runtime.getRuntime().exec(System.getenv("windir") + "\\system32\\tasklist.exe");
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = input.readLine()) != null) {
					log.log(Level.INFO, line);
				}
				input.close();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}

		Map<Object, Object> env = System.getProperties();
		log.log("--JAVA SYSTEM ENVIRONMENTS KEYS--");
		for (Object key : env.keySet()) {
			log.log(regulateStringLength((String) key) + "\t:\t" + env.get(key));
		}

		log.log("\n\n");
		Map<String, String> env2 = System.getenv();
		log.log("--SYSTEM ENVIRONMENTS KEYS--");
		for (String key : env2.keySet()) {
			log.log(regulateStringLength(key) + "\t:\t" + env2.get(key));
		}

		throw new NotToSendException("Command -know-install executed.");
	}

	@Override
	public String getHelpDescription() {
		return "Show environment basic datas and running states.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<String, String>();
	}

	/**
	 * Pads a key with spaces to 30 characters so values line up after the tab. For example, "PATH"
	 * gains 26 spaces, and keys that are already 30 or longer are left unchanged.
	 */
	private static String regulateStringLength(String orig) {
		return regulateStringLength(orig, 30);
	}

	private static String regulateStringLength(String orig, int length) {
		while (orig.length() < length) {
			orig += " ";
		}
		return orig;
	}

}
