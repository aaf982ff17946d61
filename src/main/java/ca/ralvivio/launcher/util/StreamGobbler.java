package ca.ralvivio.launcher.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects the lines of two streams into one string and one list: every line of is first, then
 * those of err. err is read on a thread of its own at the same time as is, so a process that
 * fills one pipe before it closes the other is never blocked.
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
		final BufferedReader br2 = new BufferedReader(isr2);
		final ArrayList<String> errLines = new ArrayList<String>();
		Thread errReader = new Thread() {
			public void run() {
				try {
					String lineE = null;
					while ((lineE = br2.readLine()) != null) {
						errLines.add(lineE);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		};
		errReader.start();
		String line = null;
		while ((line = br.readLine()) != null) {
			streamInString += "\n" +line;
			stringInStringArr.add(line); 
		}
		errReader.join();
		for (String lineE : errLines) {
			streamInString += "\n" + lineE;
			stringInStringArr.add(lineE);
		}
			
		} catch (Exception ioe) {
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
