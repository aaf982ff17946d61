/*
 * Base class for named commands: subclasses supply the name, the parameter limit, help text and
 * execute, while this class stores the parameter list and offers lookup and a display string.
 * setParameters must run before haveParameter, getParameter or toString, since all three read the
 * list.
 */
package ca.ralvivio.launcher3.config;

import ca.ralvivio.launcher3.exception.NotToSendException;

import java.util.List;
import java.util.Map;

public abstract class AbstractCommand {

	private List<String> parameters;
	
	public abstract String getCommandName();
	public abstract int getMaxParameter();
	public abstract boolean isValidParameter(final String name);
	public abstract void execute() throws Exception;
	
	public abstract String getHelpDescription();
	public abstract Map<String, String> getHelpParameters();

	public void setParameters(List<String> params) throws NotToSendException {
		// A second call throws, so the list can be set only once.
		if(parameters != null) throw new NotToSendException("This parameter already exist!");
		if(params.size() > getMaxParameter()) throw new NotToSendException("Too much paramater for command "+getCommandName());
		parameters = params;
	}
	
	public boolean haveParameter(String key){
		for(String k : parameters){
			if(key.equals(k)) return true;
		}
		return false;
	}
	
	public String getParameter(int index){
		if(index < parameters.size()){
			return parameters.get(index);
		}
		return null;
	}
	

	@Override
	public String toString() {
		// For example, name "run" with ["a","b"] gives "  run (a, b )".
		String st = "  "+getCommandName();
		if(parameters.size()>0) st += " (";
		
		boolean isFirst=true;
		for(String p : parameters){
			if(isFirst){
				isFirst=false;
			}else{
				st +=", ";
			}
			st += p;
		}
		if(parameters.size()>0) st += " )";
		
		return st;
	}
	
}
