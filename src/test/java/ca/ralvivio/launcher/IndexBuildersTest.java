/*
 * Runs the two index builders on a temporary folder and compares the index text they write with
 * the expected bytes.
 */
package ca.ralvivio.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.ralvivio.launcher.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexBuildersTest {

	@TempDir
	File dir;

	private static String md5(String content) {
		return Util.computeMd5(content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void makeIndexesTheLauncherAndAllOfMedoffice() throws Exception {
		// saveToFile creates the missing install/medoffice/launcher folders.
		Util.saveToFile(new File(dir, "install/medoffice/launcher/launcher.jar"), "jar");

		Make.main(new String[] { dir.getPath() });

		// Each entry is three CRLF-ended lines: the path relative to the indexed folder, the md5
		// of the content, and the length in bytes (3 for "jar").
		String launcher = "launcher/launcher.jar\r\n" + md5("jar") + "\r\n3\r\n";
		assertEquals(launcher, Util.readFile(new File(dir, "install/launcher.txt")));
		// The same launcher entry is expected in both launcher.txt and Medoffice.txt.
		assertEquals(launcher, Util.readFile(new File(dir, "install/Medoffice.txt")));
	}

	@Test
	void copyOfMakeWritesTheVersionIndexWithOfysVersionLast() throws Exception {
		Util.saveToFile(new File(dir, "ofys.version"), "1.1");
		Util.saveToFile(new File(dir, "plugins/a.jar"), "plugin");
		Util.saveToFile(new File(dir, "index.txt"), "old index");

		CopyOfMake.main(new String[] { dir.getPath() });

		// ofys.version is last even though plugins/a.jar is listed first. 6 and 3 are the byte
		// lengths of "plugin" and "1.1". The old index.txt has no entry and its text is replaced.
		assertArrayEquals(new String[] { "plugins/a.jar", md5("plugin"), "6", "ofys.version", md5("1.1"), "3" },
				Util.readFile(new File(dir, "index.txt")).split("\r\n"));
	}
}
