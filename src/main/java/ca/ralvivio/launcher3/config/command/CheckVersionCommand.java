/*
 * Defines the -check-version switch. No parameters are accepted, since getMaxParameter is 0 and
 * isValidParameter rejects every value, and execute leaves the configuration as it is.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class CheckVersionCommand extends AbstractCommand {

	public CheckVersionCommand() {
	}

	@Override
	public String getCommandName() {
		return "-check-version";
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
	}

	@Override
	public String getHelpDescription() {
		return "Check if the install is up to date.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<String, String>();
	}

}
