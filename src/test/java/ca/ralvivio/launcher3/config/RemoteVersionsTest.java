/*
 * Reads remote versions through a single-site SiteProvider and checks which versions and indexes
 * are kept or refused.
 */
package ca.ralvivio.launcher3.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.ralvivio.launcher3.TestSite;
import ca.ralvivio.launcher3.download.DownloadSite;
import ca.ralvivio.launcher3.download.SiteProvider;
import ca.ralvivio.launcher3.exception.NoMoreDownloadProdiderException;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteVersionsTest {

	/**
	 * This is 32 lowercase hex digits, so it passes the md5 format check. It is only read from the
	 * indexes and not compared with any file.
	 */
	private static final String MD5 = "0123456789abcdef0123456789abcdef";

	@TempDir
	File dir;

	private static List<Version> remoteVersions(TestSite site) throws Exception {
		SiteProvider provider = new SiteProvider(Collections.singletonList(new DownloadSite(site.url("/"))));
		return new Config("ofys").getRemoteVersions(provider);
	}

	@Test
	void aVersionWhoseIndexHasAnInvalidMd5OrLineCountIsLeftOut() throws Exception {
		try (TestSite site = new TestSite(dir)) {
			// The "#" comment line and the blank line are not versions, which leaves 1.0, bad-md5
			// and bad-count.
			site.write("versions.txt", "# versions\r\n1.0\r\n\r\nbad-md5\r\nbad-count\r\n");
			site.write("1.0/index.txt", "plugins/a.jar\r\n" + MD5 + "\r\n12\r\n");
			site.write("bad-md5/index.txt", "a.jar\r\nnot-an-md5\r\n12\r\n");
			// Only two lines are given, where each entry needs three, so the line count is
			// invalid.
			site.write("bad-count/index.txt", "a.jar\r\n" + MD5 + "\r\n");

			List<Version> versions = remoteVersions(site);

			assertEquals(1, versions.size());
			assertEquals("1.0", versions.get(0).name);
			assertEquals("plugins/a.jar", versions.get(0).index.get(0).getPath());
			// The length comes from the third line of the entry.
			assertEquals(12, versions.get(0).index.get(0).getLength());
		}
	}

	@Test
	void aVersionsTxtWithAnInvalidLineIsRefused() throws Exception {
		try (TestSite site = new TestSite(dir)) {
			// "1.1 beta" holds a space. This makes the whole versions.txt invalid, and with no
			// other site left, the provider throws.
			site.write("versions.txt", "1.0\n1.1 beta\n");

			assertThrows(NoMoreDownloadProdiderException.class, () -> remoteVersions(site));
		}
	}
}
