/*
 * Defines the "-updatelaunchercopy" flag command, which takes no parameters and whose execute does
 * nothing, so only its name, help description and empty parameter help are exposed.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class UpdateLauncherRetroCommand extends AbstractCommand {
    @Override
    public String getCommandName() {
        return "-updatelaunchercopy";
    }

    @Override
    public int getMaxParameter() {
        return 0;
    }

    @Override
    public boolean isValidParameter(String parameter) {
        return false;
    }

    /**
     * The empty body means running this command changes no configuration state.
     */
    @Override
    public void execute(Config config) {
        // Nothing to do here.
    }
    @Override
    public String getHelpDescription() {
    	return "Used for updating the launcher retro compatible with older. Do not manually use it.";
    }
    @Override
    public Map<String, String> getHelpParameters() {
        return new HashMap<>();
    }

}
