/*
 * Checks that Unzip extracts an archive whose entries name files only, with no folder entries.
 */
package ca.ralvivio.launcher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipTest {

	@TempDir
	File dir;

	@Test
	void anArchiveThatListsNoFoldersIsExtracted() throws Exception {
		File app = new File(dir, "ofysApp.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(app))) {
			// The entry's parent folders have no entries of their own, so unzip must create
			// ofys.app/Contents/Resources itself.
			zip.putNextEntry(new ZipEntry("ofys.app/Contents/Resources/script"));
			zip.write("script".getBytes(StandardCharsets.UTF_8));
		}

		Unzip.unzip(app, dir);

		assertEquals("script", Util.readFile(new File(dir, "ofys.app/Contents/Resources/script")));
	}
}
