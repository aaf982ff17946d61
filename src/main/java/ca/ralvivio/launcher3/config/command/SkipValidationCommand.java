/*
 * Defines the "-skip-validation" option, whose help text describes launching alys despite any
 * validation. It declares a maximum of zero parameters, returns false for every parameter value
 * and gives an empty help map.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.util.HashMap;
import java.util.Map;

public class SkipValidationCommand extends AbstractCommand {

    @Override
    public String getCommandName() {
        return "-skip-validation";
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
    }

    @Override
    public String getHelpDescription() {
        return "Skip any validation and launch alys any way";
    }

    @Override
    public Map<String, String> getHelpParameters() {
        return new HashMap<>();
    }

}
