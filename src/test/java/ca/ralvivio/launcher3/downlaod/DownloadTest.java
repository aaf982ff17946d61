/*
 * Runs Download against a local TestSite and checks the final status and the bytes written: a
 * failed answer is retried, a partial ".download" file is completed whether or not the site
 * honours ranges, and a site that does not answer ends in ERROR. The helper download() writes each
 * result to its own numbered jar, so several runs in one test never share a target.
 */
package ca.ralvivio.launcher3.downlaod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher3.TestSite;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTest {

	@TempDir
	File dir;

	/**
	 * Counts the download() calls, giving them targets 0.jar, 1.jar and so on.
	 */
	private int n;

	private void download(TestSite site, String partial, boolean nio) throws Exception {
		File target = new File(dir, "Ofys/" + n++ + ".jar");
		target.getParentFile().mkdirs();
		if (partial != null) {
			// Seeds the partial file beside the target, named as the target path plus ".download";
			// with "0123" already there, the site must still supply "456789".
			Files.write(new File(target.getPath() + ".download").toPath(), partial.getBytes(StandardCharsets.UTF_8));
		}
		Download download = new Download(new URL(site.url("/plugins/a.jar")), target);
		download.setMonitor(new SyncProgressMonitor());
		if (nio) {
			download.runNio();
		} else {
			download.run();
		}
		assertEquals(Download.STATUS.COMPLETE, download.getStatus(), "nio " + nio);
		assertEquals("0123456789", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void aFailedAnswerIsRetriedAndTheLastRetryStands() throws Exception {
		try (TestSite site = new TestSite(new File(dir, "site"))) {
			site.write("plugins/a.jar", "0123456789");
			// runNio retries five times
			site.failures = 5;
			download(site, null, true);
			// Five failed answers plus the one good answer make six requests.
			assertEquals(6, site.requests.size());
		}
	}

	@Test
	void aPartialDownloadIsCompletedWhetherTheSiteHonoursTheRangeOrNot() throws Exception {
		try (TestSite site = new TestSite(new File(dir, "site"))) {
			site.write("plugins/a.jar", "0123456789");
			// Both runNio and run are checked with and without range support: four downloads, each
			// to its own file.
			for (boolean ranges : new boolean[] { true, false }) {
				site.ranges = ranges;
				download(site, "0123", true);
				download(site, "0123", false);
			}
		}
	}

	@Test
	void aSiteThatDoesNotAnswerEndsInError() throws Exception {
		Download download = new Download(new URL(TestSite.deadUrl() + "a.jar"), new File(dir, "a.jar"));
		download.setMonitor(new SyncProgressMonitor());

		download.run();

		assertEquals(Download.STATUS.ERROR, download.getStatus());
	}
}
