/*
 * Defines the -no-flush switch. It accepts no parameters, since getMaxParameter is 0 and
 * isValidParameter rejects every value, and execute makes no change to the configuration.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class NoFlushCommand extends AbstractCommand {

	public NoFlushCommand() {
	}

	@Override
	public String getCommandName() {
		return "-no-flush";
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
	public void execute(Config config) {
	}

	@Override
	public String getHelpDescription() {
		return "Doesn't flush the log file.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<String, String>();
	}

}
