/*
 * Defines the "-build-proxy" option, which takes no parameters. It writes a proxy.prop template
 * with empty HTTP and HTTPS proxy host and port keys into the configured root folder, then ends by
 * throwing NotToSendException.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.exception.NotToSendException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuildProxyCommand extends AbstractCommand {

	@Override
	public String getCommandName() {
		return "-build-proxy";
	}

	@Override
	public int getMaxParameter() {
		return 0;
	}

	@Override
	public boolean isValidParameter(String param) {
		return false;
	}

	@Override
	public void execute(Config config) throws Exception {
		// The file lies in the root folder, where the next start loads it; saving replaces any
		// existing proxy.prop content.
		File proxyFile = new File(config.getRootFolder(), "proxy.prop");
		// Every key is left without a value for the user to fill in, and the last line has no
		// trailing newline.
		String content = "" +
		        "http.proxyHost=\n" +
		        "http.proxyPort=\n" +
		        "https.proxyHost=\n" +
		        "https.proxyPort=";
		Util.saveToFile(proxyFile, content);
		throw new NotToSendException("Proxy file done");
	}

	@Override
	public String getHelpDescription() {
		return "Build proxy.prop file to launch alys with a proxy.  File need to fill.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<>();
	}

}
