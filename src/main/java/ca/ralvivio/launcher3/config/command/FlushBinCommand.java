/*
 * Command-line option that takes no parameters; executing it logs a banner and then delegates the
 * work to the shared Config.config instance.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.AbstractCommand;
import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.LauncherLogger;

import java.util.HashMap;
import java.util.Map;

public class FlushBinCommand extends AbstractCommand {

    @Override
    public String getCommandName() {
        return "-flush-bin";
    }

    @Override
    public int getMaxParameter() {
        // With isValidParameter always returning false, the option accepts no values.
        return 0;
    }

    @Override
    public boolean isValidParameter(final String value) {
        return false;
    }

    @Override
    public void execute() throws Exception {

        LauncherLogger.getInstance().log("  --  FLUSH BIN  --");

        // Config.config must already be set when execute runs.
        Config.config.tryToFlushBinFiles();
    }

    @Override
    public String getHelpDescription() {
        return "Clean '.bin' file of the '.medoffice' directory.";
    }

    @Override
    public Map<String, String> getHelpParameters() {
        // Empty map, so help lists no parameters.
        return new HashMap<>();
    }

}
