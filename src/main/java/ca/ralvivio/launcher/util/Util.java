package ca.ralvivio.launcher.util;

import ca.ralvivio.launcher3.config.LauncherLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * File, text and system helpers shared by the launcher and its tools.
 */
public class Util {

	private static final String SUFFIX_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/**
	 * The whole content of the file, or null when it cannot be read.
	 */
	public static String readFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the content of the file, creating its missing parent folders.
	 */
	public static void saveToFile(File file, String content) {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			LauncherLogger.getInstance().log(Level.WARNING, "Impossible d'écrire " + file, e);
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds. True when it is gone.
	 */
	public static boolean deleteFile(File file) {
		if (file == null) {
			return false;
		}
		if (file.isDirectory()) {
			return deleteDirectory(file);
		}
		file.delete();
		return !file.exists();
	}

	public static boolean deleteDirectory(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		folder.delete();
		return !folder.exists();
	}

	public static boolean copyFile(File from, File to) {
		try {
			File parent = to.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void copyDirectory(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			File[] files = from.listFiles();
			if (files != null) {
				for (File f : files) {
					copyDirectory(f, new File(to, f.getName()));
				}
			}
		} else if (!copyFile(from, to)) {
			throw new IOException("Impossible de copier " + from + " vers " + to);
		}
	}

	public static String computeMd5(File file) throws IOException {
		return computeMd5(Files.readAllBytes(file.toPath()));
	}

	/**
	 * 32 lowercase hex digits.
	 */
	public static String computeMd5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder(32);
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first file of that name found in the folder or below it, or null.
	 */
	public static File findFileRecursive(File folder, String name) {
		for (File f : listFilesFromDirectoryRecursive(folder)) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The absolute path of the first file whose name starts with the prefix, whatever its version
	 * (e.g. org.eclipse.equinox.launcher_1.0.0.jar for org.eclipse.equinox.launcher_), or null.
	 */
	public static String findFileNoVersionRecursive2(File folder, String prefix) {
		for (File f : listFilesFromDirectoryRecursive(folder)) {
			if (f.getName().startsWith(prefix)) {
				return f.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * The files below the folder; an empty list when the folder is missing.
	 */
	public static List<File> listFilesFromDirectoryRecursive(File folder) {
		List<File> list = new ArrayList<File>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					list.addAll(listFilesFromDirectoryRecursive(f));
				} else {
					list.add(f);
				}
			}
		}
		return list;
	}

	public static List<String> listFileRecursiveFromDirectory(File folder) {
		List<String> list = new ArrayList<String>();
		for (File f : listFilesFromDirectoryRecursive(folder)) {
			list.add(f.getAbsolutePath() + " (" + f.length() + ")");
		}
		return list;
	}

	public static String formatException(Exception e) {
		return e.getClass().getSimpleName() + " : " + e.getMessage();
	}

	public static String randFileSuffix(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(SUFFIX_CHARS.charAt(random.nextInt(SUFFIX_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Lines separated by CRLF, LF or CR; the empty lines at the end are dropped.
	 */
	public static String[] splitByLine(String text) {
		return text.split("\r\n|\n|\r");
	}

	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
