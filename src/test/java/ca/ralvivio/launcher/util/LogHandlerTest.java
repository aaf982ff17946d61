/*
 * Checks when LogHandler writes a report into the folder named by the medostats.folder property,
 * and what the report holds.
 */
package ca.ralvivio.launcher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogHandlerTest {

	@TempDir
	File dir;

	@AfterEach
	void restore() {
		// Clearing the property keeps the temporary folder from leaking into other tests.
		System.clearProperty("medostats.folder");
	}

	@Test
	void aFlushSendsOneReportOfTheWarningsAndSeveresBufferedAfterTheFirstFlush() {
		System.setProperty("medostats.folder", dir.getPath());
		LogHandler handler = new LogHandler("http://medostats.test/");
		handler.publish(new LogRecord(Level.SEVERE, "avant le premier flush"));
		handler.flush();
		handler.publish(new LogRecord(Level.INFO, "rien a signaler"));
		handler.flush();
		// A severe published before the first flush, and a flush of info records only, leave the
		// folder empty.
		assertEquals(0, dir.list().length);

		handler.publish(new LogRecord(Level.INFO, "demarrage"));
		handler.publish(new LogRecord(Level.WARNING, "site lent"));
		handler.publish(new LogRecord(Level.SEVERE, "echec"));
		handler.flush();
		// The second flush, with nothing new buffered, must not add a second report.
		handler.flush();

		File[] reports = dir.listFiles();
		assertEquals(1, reports.length);
		String report = Util.readFile(reports[0]);
		assertTrue(report.contains("THERE ARE 1 SEVERES AND 1 WARNINGS."));
		// Each record carries its index in brackets. The indexes start at 0 with "demarrage", so
		// records from before the last flush are not counted.
		assertTrue(report.contains("1 severes ---------------\n[2]\techec"));
		assertTrue(report.contains("1 warnings ---------------\n[1]\tsite lent"));
		assertTrue(report.contains("\n[I 0]\tdemarrage\n[W 1]\tsite lent\n[S 2]\techec\n"));
		assertTrue(report.contains("System.Properties\n") && report.contains("System.Env\n"));
		// The severe from before the first flush is left out of the report.
		assertFalse(report.contains("avant le premier flush"));
	}
}
