/*
 * Passes the given arguments unchanged to the launcher's main method.
 */
package ca.ralvivio.launcher.web;

import ca.ralvivio.launcher3.OfysLauncher;

import java.util.logging.Logger;

public class LauncherCaller {

	private static final Logger logger = Logger.getLogger(LauncherCaller.class.getName());

	public static void mains(String[] args)	{
		OfysLauncher.main(args);
	}
}
