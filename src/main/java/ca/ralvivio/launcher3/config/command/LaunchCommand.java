/*
 * Asks for an install path in a Swing input dialog and stores it as both the install folder and
 * the root folder of the configuration.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class LaunchCommand extends AbstractCommand {

	public LaunchCommand() {
	}

	@Override
	public String getCommandName() {
		return "-launch-direct";
	}

	@Override
	public int getMaxParameter() {
		return 0;
	}

	@Override
	public boolean isValidParameter(String value) {
		return false;
	}

	@Override
	public void execute(Config config) throws Exception {
		String path = JOptionPane.showInputDialog(null, "Entrez le chemin d'installation.");
		// showInputDialog returns null when the dialog is canceled, and in that case neither
		// folder is changed.
		if (path != null) {
			config.setInstallFolder(new File(path));
			// The launch reads the root folder: the folder entered is the one launched.
			config.setRootFolder(new File(path));
		}
	}

	@Override
	public String getHelpDescription() {
		return "Launch without doing any validation.";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("absolute path", "Chemin absolut vers le dossier d'installation.");
		return map;
	}

}
