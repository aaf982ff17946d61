package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.LauncherLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Flag command with no parameters. Running it writes a marker file in the root folder and
 * logs a warning.
 */
public class NoShortCutCommand extends AbstractCommand{
    
    @Override
    public String getCommandName() {
        //This will affect the creation of the shortcut on the desktop.
        return "-no-shortcut";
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
    public void execute(Config config) throws Exception {
        // The flag lies in the root folder, where createShortCut looks for it.
        File noShortCutFile = new File(config.getRootFolder(), "no-shortcut.flag");
        Util.saveToFile(noShortCutFile, "Avoid shortcut.");
        
        // Logged at WARNING level so the skipped shortcut shows in the log.
        LauncherLogger.getInstance(null).log(Level.WARNING, "Wont create shortcut on this session.");
    }
    @Override
    public String getHelpDescription() {
    	return "Avoid putting a shortcut on the desktop and give a flag to the launcher to avoid it in the future.";
    }
    @Override
    public Map<String, String> getHelpParameters() {
        return new HashMap<>();
    }

}
