/*
 * Writes each record as its level in angle brackets, followed by the message, or by a newline and
 * the full stack trace when a throwable is attached, in which case the message is dropped; every
 * record ends with a newline. LauncherLogger.flush relies on these leading <LEVEL> tags to split
 * the log file back into records.
 */
package ca.ralvivio.launcher3.config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LauncherLogFormatter extends Formatter {
	private static final String LINE_SEPARATOR = "\n";

	@Override
	public String format(LogRecord record) {
		StringBuilder b = new StringBuilder(2000);
		b.append("<" + record.getLevel().getLocalizedName() + ">");

		if (record.getThrown() != null) {
			b.append(LINE_SEPARATOR);
			b.append(formatThrowable(record.getThrown()));
		} else {
			b.append(record.getMessage());
		}

		b.append(LINE_SEPARATOR);
		return b.toString();

	}

	private String formatThrowable(Throwable err) {

		if (err == null) {
			return "";
		}
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			err.printStackTrace(pw);
			pw.close();
			return sw.toString();
		} catch (Exception e) {
		}
		return "";
	}

}
