package ca.ralvivio.launcher.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects the lines of two streams into one string and one list: every line of is first, then
 * those of err.
 */
public class StreamGobbler extends Thread {

	private InputStream is;
	private InputStream err;
	public String streamInString;
	public ArrayList<String> stringInStringArr;


	public StreamGobbler(InputStream is, InputStream err) {
		this.err = err;
		this.is = is;
		this.stringInStringArr = new ArrayList<String>();
		this.streamInString = "";
	}
	
	public void run(){
		try {
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		InputStreamReader isr2 = new InputStreamReader(err);
		BufferedReader br2 = new BufferedReader(isr2);
		String line = null;
		String lineE = null;
		// lineE stays null while is still yields lines, because the second readLine runs only
		// after the first returns null.
		while ((line = br.readLine()) != null || ( lineE = br2.readLine()) != null) {
			if (line != null){
				streamInString += "\n" +line;
				stringInStringArr.add(line); 
			}
			if (lineE != null){
				streamInString += "\n" + lineE;
				stringInStringArr.add(lineE);
			}
		}
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
}
	
	/**
	 * Keeps only lines that contain mustHave and do not contain mustNotHave. A null argument
	 * disables that test.
	 */
	public void filterStringArr(String mustHave, String mustNotHave){
		for (Iterator<String> iterator = stringInStringArr.iterator(); iterator.hasNext(); ) {
			String o = iterator.next();
			if ( mustHave != null && ! o.contains(mustHave) || mustNotHave != null && o.contains(mustNotHave)) {
				iterator.remove();
			}
		}
	}
}
