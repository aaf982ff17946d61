/*
 * Names one version along with its root folder and its resource index, which VersionDiff sorts and
 * compares.
 */
package ca.ralvivio.launcher3.config;

import ca.ralvivio.launcher3.download.Resource;

import java.io.File;
import java.util.List;

public class Version {
	public String name;
	public File root;

	public List<Resource> index;

	@Override
	public String toString() {
		return "Version [name=" + name + ", root=" + root + "]";
	}

}
