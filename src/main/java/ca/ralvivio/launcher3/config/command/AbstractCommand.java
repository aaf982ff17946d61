/*
 * Base class for launcher command-line switches. Subclasses supply the name, the parameter limit,
 * the help text and the execute action, and this class stores the parameter list once and answers
 * lookups on it.
 */
package ca.ralvivio.launcher3.config.command;

import ca.ralvivio.launcher3.config.Config;
import ca.ralvivio.launcher3.exception.NotToSendException;

import java.util.List;
import java.util.Map;

public abstract class AbstractCommand {

	/**
	 * This field stays null until setParameters runs. haveParameter, getParameter and toString all
	 * dereference it, so setParameters must be called first.
	 */
	private List<String> parameters;

	public abstract String getCommandName();

	public abstract int getMaxParameter();

	public abstract boolean isValidParameter(String value);

	/**
	 * Permet d'executer la commande.
	 * 
	 * @param config
	 * @throws Exception
	 */
	public abstract void execute(Config config) throws Exception;

	public abstract String getHelpDescription();

	/**
	 * Parametres de la commande pour l'aide.<br>
	 * <br>
	 * Key : Le parametre<br>
	 * Value : Description du parametre<br>
	 * 
	 * @return une map avec l'explication de chaque parametre.
	 */
	public abstract Map<String, String> getHelpParameters();

	/**
	 * Parameters can be set only once: a second call throws NotToSendException. A list longer than
	 * getMaxParameter is also rejected, so a command with a maximum of 0 accepts only an empty
	 * list.
	 */
	public void setParameters(List<String> parameters) throws NotToSendException {
		if (this.parameters != null) {
			throw new NotToSendException("This parameter already exist!");
		}
		if (parameters.size() > getMaxParameter()) {
			throw new NotToSendException("Too much paramater for command " + getCommandName());
		}
		this.parameters = parameters;
	}

	public boolean haveParameter(String key) {
		for (String k : parameters) {
			if (key.equals(k)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An index at or past the end of the list returns null instead of throwing.
	 */
	public String getParameter(int index) {
		if (index < parameters.size()) {
			return parameters.get(index);
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		String st = "  " + getCommandName();
		if (parameters.size() > 0) {
			st += " (";
		}
		boolean isFirst = true;
		for (String p : parameters) {
			if (isFirst) {
				isFirst = false;
			} else {
				st += ", ";
			}
			st += p;
		}
		if (parameters.size() > 0) {
			st += " )";
		}
		return st;
	}

}
