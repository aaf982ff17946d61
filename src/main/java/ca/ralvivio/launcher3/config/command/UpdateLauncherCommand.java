/*
 * Defines the "-update-launcher" flag command, which takes no parameters; its execute leaves the
 * config unchanged, so only its name, help text and empty help map matter to callers.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class UpdateLauncherCommand extends AbstractCommand {
    @Override
    public String getCommandName() {
        return "-update-launcher";
    }

    @Override
    public int getMaxParameter() {
        return 0;
    }

    @Override
    public boolean isValidParameter(String parameter) {
        // Rejects every parameter, in line with the maximum of zero.
        return false;
    }

    @Override
    public void execute(Config config) {
        // Nothing to do here.
    }
    @Override
    public String getHelpDescription() {
    	return "Used for updating the launcher. Do not manually use it.";
    }
    @Override
    public Map<String, String> getHelpParameters() {
        return new HashMap<>();
    }
}
