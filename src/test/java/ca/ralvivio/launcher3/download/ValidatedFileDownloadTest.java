/*
 * Runs ValidatedFileDownload, FileDownload and StringDownload against a local TestSite or a dead
 * address, and checks the status, the file contents and the number of requests. An MD5 mismatch is
 * retried once, then refused, and the target is left absent. A single failed answer is retried. A
 * partial ".download" file is completed with or without range support. A dead site ends both file
 * and string downloads in ERROR.
 */
package ca.ralvivio.launcher3.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.TestSite;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidatedFileDownloadTest {

	@TempDir
	File dir;

	@Test
	void aFileWhoseMd5DiffersIsRetriedThenRefused() throws Exception {
		try (TestSite site = new TestSite(new File(dir, "site"))) {
			site.write("plugins/a.jar", "corrupted on the site");
			File target = new File(dir, "Ofys/plugins/a.jar");
			ValidatedFileDownload download = new ValidatedFileDownload(new URL(site.url("/plugins/a.jar")), target);
			download.setMonitor(new SyncProgressMonitor());
			// The expected MD5 is taken from bytes other than those the site serves, so every
			// attempt fails the check.
			download.setMd5(Util.computeMd5("expected".getBytes(StandardCharsets.UTF_8)));

			download.run();

			assertEquals(STATUS.ERROR, download.getStatus());
			// The refused content must not be left at the target path.
			assertFalse(target.exists());
			// Two requests: the first attempt plus one retry.
			assertEquals(2, site.requests.size());
		}
	}

	@Test
	void aFailedAnswerIsRetriedAndTheRetryStands() throws Exception {
		try (TestSite site = new TestSite(new File(dir, "site"))) {
			site.write("plugins/a.jar", "content");
			// One failed answer, then the site serves the file; with the matching MD5 the second
			// attempt completes.
			site.failures = 1;
			File target = new File(dir, "Ofys/plugins/a.jar");
			ValidatedFileDownload download = new ValidatedFileDownload(new URL(site.url("/plugins/a.jar")), target);
			download.setMonitor(new SyncProgressMonitor());
			download.setMd5(Util.computeMd5("content".getBytes(StandardCharsets.UTF_8)));

			download.run();

			assertEquals(STATUS.COMPLETE, download.getStatus());
			assertEquals("content", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
			assertEquals(2, site.requests.size());
		}
	}

	@Test
	void aPartialDownloadIsCompletedWhetherTheSiteHonoursTheRangeOrNot() throws Exception {
		try (TestSite site = new TestSite(new File(dir, "site"))) {
			site.write("plugins/a.jar", "0123456789");
			// Numbers the targets, so the four runs never share a partial file.
			int n = 0;
			for (boolean ranges : new boolean[] { true, false }) {
				// runNio, as the launcher downloads, then run
				for (boolean nio : new boolean[] { true, false }) {
					site.ranges = ranges;
					File target = new File(dir, "Ofys/" + n++ + ".jar");
					target.getParentFile().mkdirs();
					// Each run starts from its own ".download" file holding the first four bytes.
					Files.write(new File(target.getPath() + ".download").toPath(), "0123".getBytes(StandardCharsets.UTF_8));
					URL url = new URL(site.url("/plugins/a.jar"));
					// nio picks the class: ValidatedFileDownload when true, plain FileDownload
					// when false. No MD5 is set in either case.
					FileDownload download = nio ? new ValidatedFileDownload(url, target) : new FileDownload(url, target);
					download.setMonitor(new SyncProgressMonitor());

					download.run();

					assertEquals(STATUS.COMPLETE, download.getStatus(), "ranges " + ranges + ", nio " + nio);
					assertEquals("0123456789", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
				}
			}
		}
	}

	@Test
	void aSiteThatDoesNotAnswerEndsInError() throws Exception {
		// deadUrl is read once, so both downloads target the same address that does not answer.
		String dead = TestSite.deadUrl();
		ValidatedFileDownload file = new ValidatedFileDownload(new URL(dead + "a.jar"), new File(dir, "a.jar"));
		file.setMonitor(new SyncProgressMonitor());
		StringDownload string = new StringDownload(new URL(dead + "versions.txt"), "versions.txt");
		string.setMonitor(new SyncProgressMonitor());

		file.run();
		string.run();

		assertEquals(STATUS.ERROR, file.getStatus());
		assertEquals(STATUS.ERROR, string.getStatus());
	}
}
