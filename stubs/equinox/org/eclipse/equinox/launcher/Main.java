/*
 * Stand-in for the launched product (Ofys, an Eclipse RCP application), which can't be had here:
 * the Equinox launcher's entry point appends what it was started with (its arguments and the
 * osgi.* and eclipse.* properties) to launch-record.txt in its working folder, and ends.
 * stubs/make-site.sh builds it into plugins/org.eclipse.equinox.launcher_<version>.jar.
 */
package org.eclipse.equinox.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.TreeSet;

public class Main {

	public static void main(String[] args) throws Exception {
		StringBuilder record = new StringBuilder("launch " + new Date() + "\nargs=" + String.join(" ", args) + "\n");
		for (String key : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
			if (key.startsWith("osgi.") || key.startsWith("eclipse.")) {
				record.append(key).append('=').append(System.getProperty(key)).append('\n');
			}
		}
		Files.write(Paths.get("launch-record.txt"), record.append('\n').toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
