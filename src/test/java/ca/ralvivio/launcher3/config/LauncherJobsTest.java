/*
 * Drives Config through full launcher sessions against a local TestSite, with user.home redirected
 * into a temporary folder. Before each test, the site is filled with launcher 5.0 and Ofys 1.0 and
 * 1.1. Each of these folders is indexed by CopyOfMake. Each Ofys version carries an ofysApp.zip
 * holding a script with a PATH_OFYS_LAUNCHER placeholder. The helper start builds a Config whose
 * download sites point at the test site and then installs it as the static instance. Tests then
 * call its install, launch, command and flag methods and check the files left under the temporary
 * home.
 */
package ca.ralvivio.launcher3.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ralvivio.launcher.CopyOfMake;
import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.TestSite;
import ca.ralvivio.launcher3.exception.NotToSendException;
import ca.ralvivio.launcher3.exception.PopupInformationException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's jobs through Config as the launchers join it, against a sample site: the launcher
 * 5.0 and Ofys 1.0 and 1.1, indexed by CopyOfMake.
 */
class LauncherJobsTest {

	@TempDir
	File dir;

	/**
	 * The real user.home and os.name are kept so that restore can put them back after each test
	 * changes them.
	 */
	private final String userHome = System.getProperty("user.home");
	private final String osName = System.getProperty("os.name");
	private final SyncProgressMonitor monitor = new SyncProgressMonitor();
	private File home;
	private File root;
	private TestSite site;

	@BeforeEach
	void sampleSiteAndHome() throws Exception {
		home = new File(dir, "home");
		new File(home, "Desktop").mkdirs();
		root = new File(home, "ofys");
		site = new TestSite(new File(dir, "site"));
		site.write("launcher/versions.txt", "5.0\n");
		site.write("launcher/5.0/OfysLauncher.jar", "launcher 5.0");
		// CopyOfMake writes the index.txt that the launcher download reads from this folder.
		CopyOfMake.main(new String[] { new File(site.root, "launcher/5.0").getPath() });
		for (String version : new String[] { "1.0", "1.1" }) {
			site.write("ofys/" + version + "/ofys.version", version);
			site.write("ofys/" + version + "/plugins/org.eclipse.equinox.launcher_" + version + ".jar", "equinox " + version);
			File app = new File(site.root, "ofys/" + version + "/ofysApp.zip");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(app))) {
				// Unlike UnzipTest, this archive lists its folders as entries of their own.
				for (String entry : new String[] { "ofys.app/", "ofys.app/Contents/", "ofys.app/Contents/Resources/" }) {
					zip.putNextEntry(new ZipEntry(entry));
				}
				zip.putNextEntry(new ZipEntry("ofys.app/Contents/Resources/script"));
				zip.write("exec java -jar \"PATH_OFYS_LAUNCHER\"".getBytes(StandardCharsets.UTF_8));
			}
			CopyOfMake.main(new String[] { new File(site.root, "ofys/" + version).getPath() });
		}
		// 1.1 is listed last, and install takes the last remote version.
		site.write("ofys/versions.txt", "1.0\n1.1\n");
	}

	@AfterEach
	void restore() {
		site.close();
		System.setProperty("user.home", userHome);
		System.setProperty("os.name", osName);
	}

	private Config start(String... args) throws Exception {
		return start(new Properties(), args);
	}

	/** As Config.getInstance does, with the sites of config.properties pointed at the sample site. */
	private Config start(final Properties settings, String... args) throws Exception {
		// Pointing user.home at the temporary home makes the install root home/ofys and the
		// desktop home/Desktop.
		System.setProperty("user.home", home.getPath());
		Config config = new Config("ofys") {
			@Override
			protected void initGeneralConfig() throws Exception {
				super.initGeneralConfig();
				ofysProperties.setProperty("ofys.download", site.url("/ofys/"));
				ofysProperties.setProperty("launcher.download", site.url("/launcher/"));
				// The test settings are applied after the site URLs, so a setting of the same key
				// wins.
				ofysProperties.putAll(settings);
			}
		};
		LauncherLogger.setConfig(config);
		config.init();
		config.listCommands(args);
		config.finishInit();
		// Static helpers such as isLauncherValid, launchOfys and findCommandAndExcute read
		// Config.config, so it is set only once the instance is fully initialized.
		Config.config = config;
		return config;
	}

	private void install(Config config) throws Exception {
		config.installLauncher(monitor);
		List<Version> versions = config.getOfysRemoteVersions();
		config.installOfys(monitor, versions.get(versions.size() - 1));
	}

	@Test
	void firstStartInstallsTheLauncherAndTheLatestOfysMakesTheShortcutAndLaunches() throws Exception {
		Config config = start("-build-bat");

		config.installLauncher(monitor);
		assertTrue(Config.isLauncherValid());
		// Installing the launcher alone does not make the Ofys install valid.
		assertFalse(Config.isInstallValid());
		install(config);

		assertTrue(Config.isInstallValid(true));
		assertEquals("1.1", config.readInstalledOfysDotVersion());
		// The shortcut is copied to the desktop from the zip. Its script must have had the
		// placeholder replaced by the path of the installed launcher jar.
		File desktopScript = new File(home, "Desktop/alys.app/Contents/Resources/script");
		assertTrue(Util.readFile(desktopScript).contains(new File(root, "launcher/OfysLauncher.jar").getPath()));
		assertTrue(desktopScript.canExecute());
		// With os.name set to a Mac name, the launch leaves its command in ofys.sh under the root,
		// where the test reads it.
		System.setProperty("os.name", "Mac OS X");
		Config.launchOfys();
		String command = Util.readFile(new File(root, "ofys.sh"));
		assertTrue(command.contains(" -Dosgi.nl=\"fr_ca\""));
		assertTrue(command.contains(" -Dosgi.configuration.area=\"" + root + "/configuration\""));
		// The classpath is the equinox launcher jar of the installed 1.1, found by prefix under
		// root/Ofys/plugins.
		assertTrue(command.contains(" -classpath \"" + new File(root, "Ofys/plugins/org.eclipse.equinox.launcher_1.1.jar") + "\""));
		assertTrue(command.contains(" org.eclipse.equinox.launcher.Main "));
	}

	@Test
	void nextStartLaunchesWithoutDownloadAndPutsRightOnlyTheDifference() throws Exception {
		install(start());
		site.requests.clear();
		start();
		assertTrue(Config.isInstallValid());
		for (String path : site.requests) {
			// A start with a valid install fetches only the .txt version lists and indexes, never
			// a payload file.
			assertTrue(path.endsWith(".txt"), path);
		}
		File ofys = new File(root, "Ofys");
		Util.saveToFile(new File(ofys, "plugins/org.eclipse.equinox.launcher_1.1.jar"), "changed");
		Util.deleteFile(new File(ofys, "ofysApp.zip"));
		// Three kinds of change are made locally: content changed, a file deleted, and a file
		// added.
		Util.saveToFile(new File(ofys, "extra.txt"), "extra");

		Config config = start();
		assertFalse(Config.isInstallValid());
		site.requests.clear();
		// get(1) is 1.1, the version already installed, so only the local changes get undone.
		config.installOfys(monitor, config.getOfysRemoteVersions().get(1));

		// Only the changed jar and the deleted zip are downloaded again. The unchanged files are
		// not.
		assertEquals(new HashSet<String>(Arrays.asList("/ofys/1.1/plugins/org.eclipse.equinox.launcher_1.1.jar", "/ofys/1.1/ofysApp.zip")),
				new HashSet<String>(site.requests));
		assertFalse(new File(ofys, "extra.txt").exists());
		assertTrue(Config.isInstallValid());
	}

	@Test
	void anActiveRelayFileOverridesTheSites() throws Exception {
		Properties settings = new Properties();
		// The relais setting holds two URLs separated by ";". The first has nothing listening, so
		// the relay file is read from the second.
		settings.setProperty("relais", TestSite.deadUrl() + "relais.properties;" + site.url("/relais.properties"));
		site.write("relais.properties", "active=true\nofys.download=" + site.url("/relais/ofys/") + "\n");
		// With active=true, the relay's ofys.download replaces the configured site.
		assertEquals(site.url("/relais/ofys/"), start(settings).ofysSiteProvider.getSites().get(0).url.toString());

		site.write("relais.properties", "active=false\nofys.download=" + site.url("/relais/ofys/") + "\n");
		// With active=false, the configured /ofys/ site is kept.
		assertEquals(site.url("/ofys/"), start(settings).ofysSiteProvider.getSites().get(0).url.toString());
	}

	@Test
	void commandsDoTheirWorkAndTheNextStartReadsIt() throws Exception {
		File log = new File(dir, "launcher.log");
		Config config = start("-build-proxy", "-no-shortcut", "-change-langage", "-sysout-path", log.getPath(), "-h");
		final List<String> messages = new ArrayList<String>();
		// A handler on the root logger collects every message so the help output can be checked.
		Logger.getLogger("").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		// "-h" and "-build-proxy" end by throwing NotToSendException.
		assertThrows(NotToSendException.class, () -> Config.findCommandAndExcute("-h"));
		assertThrows(NotToSendException.class, () -> Config.findCommandAndExcute("-build-proxy"));
		Config.findCommandAndExcute("-no-shortcut");
		Config.findCommandAndExcute("-change-langage");
		config.saveLangageFile();

		for (String command : new String[] { "-help", "-sysout-path", "-launch-direct", "-update-ofys" }) {
			// The help output lists each command as a line starting with two spaces, its name and
			// " :".
			assertTrue(messages.stream().anyMatch(m -> m != null && m.startsWith("  " + command + " :")), command);
		}
		// The log file named by -sysout-path receives the command line, with the option and its
		// value.
		assertTrue(Util.readFile(log).contains("-sysout-path (" + log.getPath() + " )"));
		new File(root, "configuration_old").mkdirs();
		Config next = start();
		// With a configuration_old folder under the root, the next start uses /configuration_old
		// as its configuration file name.
		assertEquals("/configuration_old", next.getConfigFileManager().configFileName);
		assertNotNull(next.proxyProperties);
		// After -change-langage and saveLangageFile, the next start reads en_ca as the language.
		assertEquals("en_ca", next.getOfysProperties().get(Config.LANG_PROP_KEY));
		next.createShortCut();
		// The -no-shortcut choice persists: createShortCut then puts nothing on the desktop.
		assertFalse(new File(home, "Desktop/alys.app").exists());
		assertThrows(NotToSendException.class, () -> Config.getInstance("ofys", new String[] { "-no-flush", "-unknown" }));
		// An unknown command throws, yet "-no-flush", given before it, is already recorded.
		assertTrue(Config.haveCommand("-no-flush"));
	}

	@Test
	void aSecondInstallWithinTwoMinutesIsRefused() throws Exception {
		start();
		// The first call writes the current time in milliseconds to installFlag.ofys under the
		// root.
		Config.checkAndFlagDownloading();

		assertThrows(PopupInformationException.class, Config::checkAndFlagDownloading);
		Util.saveToFile(new File(root, "installFlag.ofys"), String.valueOf(System.currentTimeMillis() - 121000));
		// A flag dated 121000 ms ago, just over two minutes, no longer blocks an install.
		Config.checkAndFlagDownloading();
	}
}
