/*
 * Writes an MD5 index for a folder given as the first argument, falling back to a built-in path.
 * main checks the folder and creates the shared digest, then createIndexFile walks the tree
 * depth-first through listFileRecursiveToIndex. Each file is hashed with computeMd5, which reads
 * the whole file and hex-encodes the digest. In every directory the entry named ofys.version is
 * moved last before any entries are written.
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

/**
 * Writes index.txt into a version folder, the index that the Ofys launcher reads as
 * <version>/index.txt: three CRLF-terminated lines per file found below the folder, the path
 * relative to it, the lowercase hex MD5 and the size in bytes.
 */
public class CopyOfMake {

	/**
	 * Assigned by main before any hashing, and reset for each file.
	 */
	private static MessageDigest digest;

	public static void main(String[] args) throws Exception {
		if (args == null || args.length == 0)
			args = new String[] { "H:\\users\\someuser\\testfolder\\test" };
		if (args == null || args.length == 0) {
			System.err.println("missing argument root folder");
			System.exit(1);
		}
		File root = new File(args[0]);
		if (!root.isDirectory()) {
			System.err.println("root folder " + root + " must be a writeable directory");
			System.exit(1);
		}

		digest = MessageDigest.getInstance("MD5");
		
		createIndexFile(root);

		System.out.println("done");
	}

	private static void createIndexFile(File folder) throws Exception {
		File indexTxt = new File(folder, "index.txt");
		if (indexTxt.exists())
			Util.deleteFile(indexTxt);
		FileWriter writer = new FileWriter(indexTxt);
		// The folder's own absolute path is the prefix stripped from every entry, at any depth.
		listFileRecursiveToIndex(writer, folder.getAbsolutePath(), folder);
		writer.close();

	}

	private static void listFileRecursiveToIndex(FileWriter writer, String relativePath, File root) throws Exception {
		File[] files = root.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Excludes .md5 files and any index.txt, including the one being written.
				return !name.endsWith(".md5") && !name.equals("index.txt");
			}
		});
		// Subfolders recurse before it, so an ofys.version in the root becomes the last entry of
		// the whole index.
		orderFile("ofys.version", files);
		for (File file : files) {
			if (file.isDirectory()) {
				listFileRecursiveToIndex(writer, relativePath, file);
			} else {
				// For example, prefix C:\v and file C:\v\lib\a.jar give the entry lib\a.jar.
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

	/**
	 * Shifts the later elements left in place, so [a, ofys.version, b] becomes [a, b,
	 * ofys.version]; with no match the array is left unchanged.
	 */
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
		if (length > Integer.MAX_VALUE) {
			throw new IOException("Could not completely read file " + file.getName());
		}
		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so this loops until the buffer is full or the
		// stream ends; an empty file hashes as empty input.
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}
		is.close();
		return bytes;
	}

    private static String bytesToHexString(byte[] bytes){
        StringBuilder sb = new StringBuilder(bytes.length * 2);
         
        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            // For a byte argument, %x prints the unsigned value, so -1 gives ff.
            formatter.format("%02x", b);
        }
         
        return sb.toString();
    }

}
