/*
 * Checks how MultiSiteResourceDownload moves through a list of DownloadSite. A dead site and a
 * site that answers an HTML page are passed over until a site that serves the resource is reached.
 * A list with no usable site throws NoMoreDownloadProdiderException.
 */
package ca.ralvivio.launcher3.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ralvivio.launcher3.TestSite;
import ca.ralvivio.launcher3.exception.NoMoreDownloadProdiderException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiSiteResourceDownloadTest {

	@TempDir
	File dir;

	@BeforeEach
	void startAtTheFirstSite() throws Exception {
		// currentSiteIndex is static, as setInt(null, ...) shows, so the site reached in one test
		// would carry into the next; reflection puts it back to the first site before each test.
		Field index = MultiSiteResourceDownload.class.getDeclaredField("currentSiteIndex");
		index.setAccessible(true);
		index.setInt(null, 0);
	}

	@Test
	void aSiteThatFailsOrAnswersHtmlIsTriedAgainThenTheNextOneServes() throws Exception {
		try (TestSite html = new TestSite(new File(dir, "html")); TestSite good = new TestSite(new File(dir, "good"))) {
			html.write("versions.txt", "<!DOCTYPE html><html><body>Acces bloque</body></html>");
			good.write("versions.txt", "1.0\n");
			List<DownloadSite> sites = Arrays.asList(new DownloadSite(TestSite.deadUrl()), new DownloadSite(html.url("/")),
					new DownloadSite(good.url("/")));

			String text = new MultiSiteResourceDownload(sites).downloadString(new Resource("versions.txt"));

			assertEquals("1.0\n", text);
			// The dead site is marked as given up once it has been passed over.
			assertTrue(sites.get(0).giveUp());
			// The HTML site is asked three times before the good site serves the text.
			assertEquals(3, html.requests.size());
		}
	}

	@Test
	void noSiteLeftIsAnError() throws Exception {
		List<DownloadSite> sites = Collections.singletonList(new DownloadSite(TestSite.deadUrl()));

		assertThrows(NoMoreDownloadProdiderException.class,
				() -> new MultiSiteResourceDownload(sites).downloadFile(new Resource("a.jar")));
	}
}
