/*
 * Defines the "-build-bat" command-line option, whose help text describes building a Windows .bat
 * launcher. It declares zero parameters, rejects every parameter value and reports an empty
 * help-parameter map.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class BuildBatCommand extends AbstractCommand {

	@Override
	public String getCommandName() {
		return "-build-bat";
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
	public void execute(Config config) {
	}

	@Override
	public String getHelpDescription() {
		return "Build a .bat file to launch alys without the launcher.  Work only on Windows.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<>();
	}

}
