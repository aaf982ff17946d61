/*
 * Defines the "-wait" flag command, which takes no parameters and, when run, logs a notice then
 * blocks for 3000 milliseconds, logging any failure as a warning instead of throwing it.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.LauncherLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class WaitCommand extends AbstractCommand {

    @Override
    public String getCommandName() {
        return "-wait";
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
        try {
            LauncherLogger.getInstance(null).log(" WAIT 3 secondes ....");
            // Blocks the caller's own thread for the full three seconds.
            Thread.sleep(3000);
        }
        catch(Exception e) {
            // An interruption ends the wait early and is only logged here.
            LauncherLogger.getInstance(null).log(Level.WARNING, "Unable to wait for a delais", e);
        }
    }

    @Override
    public String getHelpDescription() {
        return "Will timeout for 3 secondes after init launcher.";
    }
    @Override
    public Map<String, String> getHelpParameters() {
        return new HashMap<>();
    }


}
