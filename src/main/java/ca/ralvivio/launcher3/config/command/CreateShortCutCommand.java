/*
 * Defines the "-create-shortcut" option, which takes no parameters. It delegates to
 * Config.createShortCut and then throws NotToSendException carrying a confirmation message instead
 * of returning.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.exception.NotToSendException;

import java.util.HashMap;
import java.util.Map;

public class CreateShortCutCommand extends AbstractCommand {

	@Override
	public String getCommandName() {
		return "-create-shortcut";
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
		config.createShortCut();
		// Reached only when createShortCut did not throw, so the message follows a successful
		// creation.
		throw new NotToSendException("Shortcut created");
	}

	@Override
	public String getHelpDescription() {
		return "Create an alys shortcut.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<>();
	}

}
