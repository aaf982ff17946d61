/*
 * Toggles the osgi.nl entry of the configuration's properties between fr_ca and en_ca, and logs
 * which direction was taken.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.LauncherLogger;

import java.util.HashMap;
import java.util.Map;

public class ChangeLanguageCommand extends AbstractCommand {

	public ChangeLanguageCommand() {
	}

	@Override
	public String getCommandName() {
		return "-change-langage";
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
		LauncherLogger.getInstance(null).log("  --  CHANGE LANGAGE  --");
		// Only an exact "fr_ca" value switches to en_ca. Any other value, including a missing
		// entry, is set to fr_ca.
		if ("fr_ca".equals(config.getOfysProperties().get("osgi.nl"))) {
			LauncherLogger.getInstance(null).log("        Francais to English");
			config.getOfysProperties().put("osgi.nl", "en_ca");
		} else {
			LauncherLogger.getInstance(null).log("        English to Francais");
			config.getOfysProperties().put("osgi.nl", "fr_ca");
		}
	}

	@Override
	public String getHelpDescription() {
		return "Change the langage (en_ca, fr_ca).";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<String, String>();
	}

}
