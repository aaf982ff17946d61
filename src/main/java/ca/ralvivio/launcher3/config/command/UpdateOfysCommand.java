/*
 * Defines the "-update-ofys" flag command, which takes no parameters and, when run, only sets the
 * update-ofys flag on the config.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class UpdateOfysCommand extends AbstractCommand {
    @Override
    public String getCommandName() {
        return "-update-ofys";
    }

    @Override
    public int getMaxParameter() {
        return 0;
    }

    @Override
    public boolean isValidParameter(String parameter) {
        return false;
    }

    @Override
    public void execute(Config config) {
        // Sets the flag to true every time, so running the command twice leaves the same state.
        config.setUpdateOfysCommand(true);
    }
    @Override
    public String getHelpDescription() {
    	return "Used to force update ofys to lastest version";
    }
    @Override
    public Map<String, String> getHelpParameters() {
        return new HashMap<>();
    }

}
