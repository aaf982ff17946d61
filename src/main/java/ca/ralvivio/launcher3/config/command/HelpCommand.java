/*
 * Writes a help listing of every command registered in the configuration to the launcher log. Each
 * command name is padded into a column and followed by its description, wrapped to fit. Each help
 * parameter then appears in an indented column with its own wrapped description. After logging,
 * execute always throws NotToSendException, so control leaves through that exception.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.LauncherLogger;
import ca.ralvivio.launcher3.exception.NotToSendException;

import java.util.HashMap;
import java.util.Map;

public class HelpCommand extends AbstractCommand {

	public HelpCommand() {
	}

	@Override
	public String getCommandName() {
		return "-help";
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
		// A first pass finds the longest command name and parameter key across all commands, so
		// that both columns line up.
		int maxCmdLength = 0;
		int maxParamLenth = 0;
		int spacingCmd = 8;
		int spacingParam = 12;
		int maxChar = 64;
		for (AbstractCommand ac : config.getCommandsRegister()) {
			maxCmdLength = Math.max(maxCmdLength, ac.getCommandName().length());
			for (java.util.Map.Entry<String, String> e : ac.getHelpParameters().entrySet()) {
				maxParamLenth = Math.max(maxParamLenth, e.getKey().length());
			}
		}

		LauncherLogger log = LauncherLogger.getInstance(null);
		log.log("Voici les commandes disponibles :");
		for (AbstractCommand ac : config.getCommandsRegister()) {

			String line = "  " + ac.getCommandName() + " : ";
			// Pads to maxCmdLength + 8. The prefix "  name : " is the name length plus 5, so at
			// least three spaces are always added.
			while (line.length() < maxCmdLength + spacingCmd) {
				line += " ";
			}

			String desc = ac.getHelpDescription();
			// A null description logs only the padded name.
			while (desc != null) {
				// Each description chunk is 64 - maxCmdLength - 8 characters wide. With a longest
				// name of 20, chunks are 36 characters, and continuation lines are indented by 28
				// spaces.
				if (desc.length() > maxChar - maxCmdLength - spacingCmd) {
					line += desc.substring(0, maxChar - maxCmdLength - spacingCmd);
					desc = desc.substring(maxChar - maxCmdLength - spacingCmd);
					log.log(line);
					line = "";
					while (line.length() < maxCmdLength + spacingCmd) {
						line += " ";
					}
				} else {
					line += desc;
					desc = null;
				}
			}
			log.log(line);

			for (java.util.Map.Entry<String, String> e : ac.getHelpParameters().entrySet()) {
				line = "    " + e.getKey();
				// Parameter keys are indented by four spaces and padded to maxParamLenth + 12.
				// Their descriptions wrap at 64 minus that width.
				while (line.length() < maxParamLenth + spacingParam) {
					line += " ";
				}

				desc = e.getValue();
				while (desc != null) {
					if (desc.length() > maxChar - maxParamLenth - spacingParam) {
						line += desc.substring(0, maxChar - maxParamLenth - spacingParam);
						desc = desc.substring(maxChar - maxParamLenth - spacingParam);
						log.log(line);

						line = "";
						while (line.length() < maxParamLenth + spacingParam) {
							line += " ";
						}
					} else {
						line += desc;
						desc = null;
					}
				}
				log.log(line);
			}

		}
		log.log("\n");

		throw new NotToSendException("Help occur!");
	}

	@Override
	public String getHelpDescription() {
		return "Give help";
	}

	@Override
	public Map<String, String> getHelpParameters() {
		return new HashMap<String, String>();
	}

}
