/*
 * Builds two MD5 indexes in the install folder under the root given as the first argument, or
 * under a built-in path. Both list files relative to one fixed subfolder of install. launcher.txt
 * covers only its launcher subtree and the second index covers the whole subfolder, so launcher
 * files appear in both with the same paths. Each entry is three CRLF lines: relative path,
 * lowercase hex MD5 and byte size. All hashing goes through the shared digest that main creates
 * first.
 */
package ca.ralvivio.launcher;

import ca.ralvivio.launcher.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Formatter;

public class Make {

	/**
	 * computeMd5 resets it before each file, so one instance serves both indexes.
	 */
	private static MessageDigest digest;

	public static void main(String[] args) throws Exception {
		if (args == null || args.length == 0)
			args = new String[] { "Y:\\site-medoffice\\launcherMedoffice\\205" };
		if (args == null || args.length == 0) {
			System.err.println("missing argument root folder");
			System.exit(1);
		}
		File root = new File(args[0]);
		if (!root.isDirectory()) {
			System.err.println("root folder " + root + " must be a writeable directory");
			System.exit(1);
		}

		// Must run before createIndexFile, which uses the digest for every file.
		digest = MessageDigest.getInstance("MD5");

		File updateFolder = new File(root, "update");

		File installFolder = new File(root, "install");
		createIndexFile(installFolder);

		System.out.println("done");
	}

	private static void createIndexFile(File folder) throws Exception {
		File launcherTxt = new File(folder, "launcher.txt");
		if (launcherTxt.exists())
			Util.deleteFile(launcherTxt);
		FileWriter writer = new FileWriter(launcherTxt);
		// The prefix is the subfolder rather than launcher itself, so entries here read
		// launcher\..., which matches how the same files appear in the second index.
		listFileRecursiveToIndex(writer, new File(folder, "medoffice").getAbsolutePath(),
				new File(folder, "medoffice/launcher"));
		writer.close();

		File ofysTxt = new File(folder, "Medoffice.txt");
		if (ofysTxt.exists())
			Util.deleteFile(ofysTxt);
		writer = new FileWriter(ofysTxt);
		// This uses the same prefix with the parent as root, so the walk covers the launcher
		// subtree again.
		listFileRecursiveToIndex(writer, new File(folder, "medoffice").getAbsolutePath(),
				new File(folder, "medoffice"));
		writer.close();
	}

	private static void listFileRecursiveToIndex(FileWriter writer, String relativePath, File root) throws Exception {
		File[] files = root.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Skips .md5 and index.txt files; launcher.txt and the second index sit in
				// install, outside both walks.
				return !name.endsWith(".md5") && !name.equals("index.txt");
			}
		});
		for (File file : files) {
			if (file.isDirectory()) {
				listFileRecursiveToIndex(writer, relativePath, file);
			} else {
				String path = file.getAbsolutePath().replace(relativePath + File.separator, "");
				writer.write(path);
				writer.write("\r\n");
				writer.write(computeMd5(digest, file));
				writer.write("\r\n");
				writer.write(String.valueOf(file.length()));
				writer.write("\r\n");
				writer.flush();
			}
		}
	}

	private static void orderFile(String lastFile, File[] files) {
		File f;
		int index = -1;
		for (int i = 0; i < files.length; i++) {
			f = files[i];
			if (f.getName().equals(lastFile)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			File last = files[index];
			for (int i = index; i < files.length - 1; i++) {
				files[i] = files[i + 1];
			}
			files[files.length - 1] = last;
		}
	}

	private static String computeMd5(MessageDigest mD5Digest, File file) throws Exception {
		byte[] b = readFileAsBytes(file);
		mD5Digest.reset();
		mD5Digest.update(b);
		return bytesToHexString(mD5Digest.digest());
	}

	private static byte[] readFileAsBytes(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		long length = file.length();
		// Larger files cannot fit in one byte array and are rejected before allocation.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("Could not completely read file " + file.getName());
		}
		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		// Reached when the stream ends before length bytes arrive, for example if the file shrank
		// after its length was read.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}
		is.close();
		return bytes;
	}

	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		Formatter formatter = new Formatter(sb);
		for (byte b : bytes) {
			formatter.format("%02x", b);
		}

		return sb.toString();
	}

}
