/*
 * Writes a help listing of every registered command, under the -h switch, to the launcher log.
 * Names and parameter keys are padded into aligned columns, and descriptions are wrapped at a
 * 64-character line. The method then always throws NotToSendException, so control leaves through
 * that exception.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.config.LauncherLogger;
import ca.ralvivio.launcher3.exception.NotToSendException;

import java.util.HashMap;
import java.util.Map;

public class HelpCommand2 extends AbstractCommand {

	public HelpCommand2() {
	}

	@Override
	public String getCommandName() {
		return "-h";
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
		// Computes the longest command name and the longest parameter key across all registered
		// commands before anything is printed, so the columns line up.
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
			// "  name : " is the name length plus 5, so padding to maxCmdLength + 8 always adds at
			// least three spaces.
			while (line.length() < maxCmdLength + spacingCmd) {
				line += " ";
			}

			String desc = ac.getHelpDescription();
			while (desc != null) {
				// The chunk width is 64 - maxCmdLength - 8. For example, a longest name of 12
				// gives 44-character chunks, with continuation lines indented by 20 spaces. A null
				// description prints only the padded name.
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
				// Parameter lines start with four spaces and are padded to maxParamLenth + 12.
				// Their wrap width is 64 minus that value.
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
