package ca.ralvivio.launcher3.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.TestSite;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
			download.setMd5(Util.computeMd5("expected".getBytes(StandardCharsets.UTF_8)));

			download.run();

			assertEquals(STATUS.ERROR, download.getStatus());
			assertFalse(target.exists());
			assertEquals(2, site.requests.size());
		}
	}
}
