/*
 * Command whose methods all return neutral values: no accepted parameters, a null help
 * description, an empty help parameter map, and an execute that changes nothing in the
 * configuration.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class ACommand extends AbstractCommand {

	@Override
	public String getCommandName() {
		return "";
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
		return null;
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<String, String>();
	}

}
