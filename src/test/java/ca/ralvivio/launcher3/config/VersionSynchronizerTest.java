/*
 * Runs a VersionSynchronizer for a VersionDiff between the local Ofys folder and version 1.0 on a
 * TestSite. It then checks the files and the requests the sync made.
 */
package ca.ralvivio.launcher3.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ralvivio.launcher.CopyOfMake;
import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.TestSite;
import ca.ralvivio.launcher3.download.DownloadSite;
import ca.ralvivio.launcher3.download.SiteProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionSynchronizerTest {

	@TempDir
	File dir;

	@Test
	void installsTheVersionFromTheSiteIntoTheFolder() throws Exception {
		try (TestSite site = new TestSite(new File(dir, "site"))) {
			site.write("1.0/ofys.version", "1.0");
			site.write("1.0/plugins/a.jar", "plugin a");
			site.write("1.0/same.txt", "same");
			// CopyOfMake indexes the version folder before Config reads it from the site.
			CopyOfMake.main(new String[] { new File(site.root, "1.0").getPath() });
			Config config = new Config("ofys");
			config.ofysFolder = new File(dir, "Ofys");
			Util.saveToFile(new File(config.ofysFolder, "plugins/a.jar"), "old plugin");
			Util.saveToFile(new File(config.ofysFolder, "same.txt"), "same");
			// The local folder starts with a stale a.jar, an identical same.txt, an extra.txt and
			// no ofys.version.
			Util.saveToFile(new File(config.ofysFolder, "extra.txt"), "extra");
			SiteProvider provider = new SiteProvider(Collections.singletonList(new DownloadSite(site.url("/"))));
			Version remote = config.readVersion(provider, "1.0");
			// The requests made by readVersion are cleared, so only the sync's own downloads are
			// counted.
			site.requests.clear();

			VersionSynchronizer synchronizer = new VersionSynchronizer(new VersionDiff(config.getOfysInstalledVersion(), remote));
			synchronizer.setMonitor(new SyncProgressMonitor());
			synchronizer.setSiteProvider(provider);
			// The monitor and site provider are set before sync, which downloads through the
			// provider.
			synchronizer.sync();

			assertEquals("plugin a", Util.readFile(new File(config.ofysFolder, "plugins/a.jar")));
			assertEquals("1.0", Util.readFile(new File(config.ofysFolder, "ofys.version")));
			assertFalse(new File(config.ofysFolder, "extra.txt").exists());
			// same.txt, already equal, is not fetched. The stale jar and the missing ofys.version
			// are.
			assertEquals(new HashSet<String>(Arrays.asList("/1.0/plugins/a.jar", "/1.0/ofys.version")), new HashSet<String>(site.requests));
			// Clearing the cached installed version makes getOfysInstalledVersion read the folder
			// again, so the second diff sees the synced files.
			config.ofysInstalledVersion = null;
			assertTrue(new VersionDiff(config.getOfysInstalledVersion(), remote).noDiff());
		}
	}
}
