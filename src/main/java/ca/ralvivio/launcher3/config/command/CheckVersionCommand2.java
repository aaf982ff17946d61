/*
 * Defines the -versioninfo switch. No parameters are accepted, since getMaxParameter is 0 and
 * isValidParameter rejects every value, and its execute makes no change to the configuration.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class CheckVersionCommand2 extends AbstractCommand {

	public CheckVersionCommand2() {
	}

	@Override
	public String getCommandName() {
		return "-versioninfo";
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
		return "Check if the install is up to date. Retro compatibility command.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<String, String>();
	}

}
