/*
 * Defines the -need-normal-stream switch. It accepts no parameters, since getMaxParameter is 0 and
 * isValidParameter rejects every value, and its execute leaves the configuration unchanged.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class NeedNormalStreamCommand extends AbstractCommand {

	public NeedNormalStreamCommand() {
	}

	@Override
	public String getCommandName() {
		return "-need-normal-stream";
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
		return "Have no use.  Retro compatiblity command.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<String, String>();
	}

}
