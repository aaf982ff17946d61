/*
 * Builds two Version objects by hand and checks which paths VersionDiff marks for deletion and for
 * download.
 */
package ca.ralvivio.launcher3.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ralvivio.launcher3.download.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionDiffTest {

	private static final String MD5_A = "0123456789abcdef0123456789abcdef";
	private static final String MD5_B = "fedcba9876543210fedcba9876543210";

	/**
	 * The local file is set only for installed resources. For remote ones it stays null.
	 */
	private static Resource resource(String path, String md5, long length, File file) {
		Resource resource = new Resource(path);
		resource.setMd5(md5);
		resource.setLength(length);
		resource.setFile(file);
		return resource;
	}

	private static Version version(Resource... resources) {
		Version version = new Version();
		version.index = new ArrayList<Resource>(Arrays.asList(resources));
		return version;
	}

	private static List<String> paths(List<Resource> resources) {
		List<String> paths = new ArrayList<String>();
		for (Resource resource : resources) {
			paths.add(resource.getPath());
		}
		return paths;
	}

	@Test
	void missingExtraAndChangedFilesMakeTheDiffAndTheLocalFileIsAside() {
		Version installed = version(resource("extra.txt", MD5_A, 3, new File("Ofys/extra.txt")),
				resource("changed.jar", MD5_A, 10, new File("Ofys/changed.jar")),
				resource("same.txt", MD5_B, 4, new File("Ofys/same.txt")));
		// same.txt is identical on both sides, changed.jar differs only by md5, and missing.txt
		// exists only remotely.
		Version remote = version(resource("same.txt", MD5_B, 4, null), resource("changed.jar", MD5_B, 10, null),
				resource("missing.txt", MD5_A, 7, null));

		VersionDiff diff = new VersionDiff(installed, remote);

		// The results are in path order, not in the order given. changed.jar is both deleted and
		// downloaded, since its md5 differs.
		assertEquals(Arrays.asList("changed.jar", "extra.txt"), paths(diff.toDelete));
		assertEquals(Arrays.asList("changed.jar", "missing.txt"), paths(diff.toDownload));
		// The download entry carries the remote md5, MD5_B, rather than the installed MD5_A.
		assertEquals(MD5_B, diff.toDownload.get(0).getMd5());
		// These two resources compare equal even though only the installed one has a file, so the
		// diff is empty.
		assertTrue(new VersionDiff(version(resource("same.txt", MD5_B, 4, new File("Ofys/same.txt"))),
				version(resource("same.txt", MD5_B, 4, null))).noDiff());
	}
}
