/*
 * Declares the "-sysout-path" option, which takes a single file path as its parameter. Its help
 * gives one parameter entry, and its execute does no work of its own.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * "-sysout-path FILE": LauncherLogger.init writes the log to FILE. Its execute does nothing.
 */
public class SysoutPathCommand extends AbstractCommand {

	@Override
	public String getCommandName() {
		return "-sysout-path";
	}

	@Override
	public int getMaxParameter() {
		return 1;
	}

	@Override
	public boolean isValidParameter(String value) {
		// A value starting with "-" is refused as the path, so in "-sysout-path -h" the "-h" fails
		// this check.
		return !value.startsWith("-");
	}

	@Override
	public void execute(Config config) {
	}

	@Override
	public String getHelpDescription() {
		return "Write the log to the given file.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("file path", "Chemin absolu du fichier de log.");
		return map;
	}

}
