/*
 * A java.util.logging handler that keeps records in memory and, on flush, sends one text report to
 * a remote log web service. publish adds records to a shared buffer only while the handler is open
 * and doLog is on. flush builds a report from a snapshot of that buffer. The report summarises
 * severe records, then warning records, then lists every record, then appends all system
 * properties and environment variables. The report is serialized and sent, and the buffer is
 * cleared only when the service accepts it or when it holds nothing at WARNING or above. doLog
 * starts false, so no record is buffered until the first flush has finished.
 */
package ca.ralvivio.launcher.util;

import ca.ralvivio.launcher3.OfysLauncher;
import ca.ralvivio.stats2.MedoLogApp;
import ca.ralvivio.stats2.client.WSClientMedoLogPut;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogHandler extends Handler {
	
	private static final Logger logger = Logger.getLogger(LogHandler.class.getName());

	/**
	 * Gate for publish. It is off until the first flush completes and off again during each send.
	 */
	private boolean doLog = false;
	private boolean isClosed;
	private AtomicInteger logId;
	private WSClientMedoLogPut ws;
	
	private static final int medoLogApplicationId = 9;
	private static final String medoLogApplicationPassword= "CHANGE_ME";
	private static final int medoLogApplicationProvider = 1;
	private String medoStatsServerUrl;
	private ArrayList<LogRecord> buffer;
	private static final String LINE_SEPARATOR = "\n";

	/**
	 * The URL is stored before the null check, so a null URL throws NullPointerException only
	 * after the field is set.
	 */
	public LogHandler(String medoStatsServerUrl) {
		this.medoStatsServerUrl = medoStatsServerUrl;
		if (medoStatsServerUrl == null) {
			throw new NullPointerException("medoStatsServerUrl");
		}
		this.buffer = new ArrayList<>();
		this.ws = WSClientMedoLogPut.getInstance(medoStatsServerUrl);
		this.isClosed = false;
		this.logId = new AtomicInteger(0);
	}

	/**
	 * Once isClosed is set, isLoggable rejects every record. Records already buffered are
	 * discarded.
	 */
	@Override
	public void close() throws SecurityException {
		this.ws = null;
		synchronized (this.buffer) {
			this.buffer.clear();
		}
		medoStatsServerUrl = null;
		this.isClosed = true;
	}

	/**
	 * doLog is turned off while sending, so records logged during the send are not added to the
	 * buffer that is being cleared. It is turned back on afterwards, whether or not the send
	 * throws.
	 */
	@Override
	public void flush() {		
		System.out.println("LogHandler.flush() START");
		try {
			doLog = false;
			sendLogsToWebService();			
		} catch(Exception e) {
			doLog = true;
			e.printStackTrace();
		}
		doLog = true;
		System.out.println("LogHandler.flush() END");
	}

	@Override
	public void publish(LogRecord record) {
		
		if (isLoggable(record)) {
			synchronized (this.buffer) {
				this.buffer.add(record);
			}
		}
	}

	@Override
	public boolean isLoggable(LogRecord record) {		
		// Records from this class's own logger are refused, so its warnings about failed sends are
		// never added to the buffer they describe.
		if (this.isClosed || !doLog || record == null) {
			return false;
		} else {
			String loggerName = record.getLoggerName();
			if (logger.getName().equals(loggerName)) {
				return false;
			}
			
			return super.isLoggable(record);
		}

	}
	
	/**
	 * Each id is an index into the snapshot list, so it matches the numbers in the full listing
	 * written later.
	 */
	private void getWarningHeader(StringBuilder builder, ArrayList<LogRecord> log, ArrayList<Integer> wLogIds) {
		if( wLogIds.size() > 0 ) {
			builder.append(LINE_SEPARATOR + "------------- " + wLogIds.size() + " warnings ---------------");
			for (Integer id : wLogIds) {
				builder.append(LINE_SEPARATOR + "[" + id + "]\t");
				builder.append(log.get(id).getMessage());
			}
		}
	}

	private void getSevereHeader(StringBuilder builder, ArrayList<LogRecord> log, ArrayList<Integer> sLogIds) {
		if( sLogIds.size() > 0 ) {
			builder.append(LINE_SEPARATOR + "------------- " + sLogIds.size() + " severes ---------------");
			for (Integer id : sLogIds) {
				builder.append(LINE_SEPARATOR + "[" + id + "]\t");
				builder.append(log.get(id).getMessage());
			}
		}
	}

	private void addLogToSB(StringBuilder builder, LogRecord log, int id) {
		builder.append(LINE_SEPARATOR + "[");
		// The tag is the first letter of the level name plus the index; for example, a WARNING
		// record at index 3 gives "[W 3]".
		builder.append(log.getLevel().getName().substring(0, 1).toUpperCase());
		builder.append(" " + id + "]\t");
		builder.append(log.getMessage());
	}
	
	private void sendLogsToWebService() {		

		ArrayList<LogRecord> logs;
		// The buffer is copied under the lock so that building and sending the report happen
		// without holding it.
		synchronized (this.buffer) {
			logs = new ArrayList<>(this.buffer);
		}
		ArrayList<Integer> wLogIds = new ArrayList<>();
		ArrayList<Integer> sLogIds = new ArrayList<>();
		
		// Levels at or above SEVERE are counted as severe. Levels from WARNING up to just below
		// SEVERE are counted as warnings. INFO and lower are only listed in the full section.
		for( int i=0; i < logs.size(); i++ ) {
			LogRecord log = logs.get(i);
			if(log.getLevel().intValue() >= Level.SEVERE.intValue() ) {
				sLogIds.add(i);
			} else if(log.getLevel().intValue() >= Level.WARNING.intValue() ) {
				wLogIds.add(i);
			}
		}
		// With nothing at WARNING or above, the buffered records are dropped without being sent.
		if( wLogIds.size() + sLogIds.size() == 0 ) {
			synchronized (this.buffer) {
				this.buffer.clear();
			}
			return;
		}

		StringBuilder builder = new StringBuilder( 2000 );		
		builder.append("THERE ARE " + sLogIds.size() + " SEVERES AND " + wLogIds.size() + " WARNINGS." + LINE_SEPARATOR + LINE_SEPARATOR);
		getSevereHeader(builder, logs, sLogIds);
		getWarningHeader(builder, logs, wLogIds);
		builder.append(LINE_SEPARATOR);
		builder.append("-----------------------------------------------------------------");
		builder.append(LINE_SEPARATOR);
		builder.append("-----------------------------------------------------------------");
		builder.append(LINE_SEPARATOR);
		builder.append(LINE_SEPARATOR);
		for( int i=0; i < logs.size(); i++ ) {
			LogRecord log = logs.get(i);
			addLogToSB(builder, log, i);
		}
		builder.append(LINE_SEPARATOR);
		builder.append("-----------------------------------------------------------------");
		builder.append(LINE_SEPARATOR);
		builder.append("-----------------------------------------------------------------");
		builder.append(LINE_SEPARATOR);
		builder.append(LINE_SEPARATOR);
		
		builder.append(getContext());
		
		String text = builder.toString();
		if (!logs.isEmpty()) {
			try {
				// Each send attempt takes the next number, starting at 1.
				int id = this.logId.addAndGet(1);
				MedoLogApp mlog = new MedoLogApp();
				mlog.setIdApplication(medoLogApplicationId);
				mlog.setIdLevel(Level.SEVERE.intValue());
				mlog.setId(id);
				mlog.setIpPoste("unknown");
				mlog.setLogDate(System.currentTimeMillis());
				mlog.setLogTexte("[OFYS LAUNCHER] Log no : " + mlog.getId());
				mlog.setNomPoste("unknown");
				mlog.setNomUtilisateur(System.getProperty("user.name"));
				mlog.setNumeroClient("unknown");
				
				String version = OfysLauncher.getLauncherVersion() + " - ";				
				
				mlog.setVersionMedo( version );
				
				mlog.setLogTextZip(ByteSerialiser.serialize(text));
				try {
					System.out.println("Sending log " + id);
					Boolean result = ws.addMedoLogProvApp(medoLogApplicationProvider, medoLogApplicationPassword, mlog);
					// A null or false result, or an exception, leaves the buffer in place, so
					// those records are sent again in the next report.
					if (Boolean.TRUE.equals(result)) {
						synchronized (buffer) {
							buffer.clear();
						}
					} else {
						logger.log(Level.WARNING, "Failed to send log MedoStats server (" + medoStatsServerUrl + ") \n" + mlog.toString());
					}
				} catch(Exception e) {
					logger.log(Level.WARNING, "Failed to send log MedoStats server (" + medoStatsServerUrl + ") \n" + mlog.toString(), e);
				}
			} catch(Exception e) {
				logger.log(Level.WARNING, "Failed to convert logRecord to MedoLog : \n" + text, e);
			}
								
		}
		
	}	
	
	/**
	 * Each section is guarded separately, so a failure while reading properties still lets the
	 * environment section be written.
	 */
	private static String getContext() {
		
		StringBuilder sb = new StringBuilder(1000);
		
		try {
			sb.append("\n").append("System.Properties");
			for(Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
				sb.append("\n").append(e.getKey()).append(" = ").append(e.getValue());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		sb.append("\n").append("\n").append("\n");
		try {
			sb.append("\n").append("System.Env");
			for(Map.Entry<String, String> e : System.getenv().entrySet()) {
				sb.append("\n").append(e.getKey()).append(" = ").append(e.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Stores a copy, so later changes to the caller's list do not reach the handler.
	 */
	public void setBuffer(ArrayList<LogRecord> buffer) {		
		this.buffer = new ArrayList<>(buffer);
	}

}
