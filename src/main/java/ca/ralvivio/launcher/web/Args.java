package ca.ralvivio.launcher.web;

/**
 * The arguments the applet hands the launcher: none.
 */
public class Args {

	public String[] toArgs() {
		return new String[0];
	}
}
