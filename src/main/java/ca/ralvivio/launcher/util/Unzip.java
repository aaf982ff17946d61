package ca.ralvivio.launcher.util;

import ca.ralvivio.launcher3.config.LauncherLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Unzip {

	/**
	 * Copy the content of an InputStream into an OutputStream
	 * close the streams.
	 * 
	 * @param in InputStream
	 * @param out OutputStream
	 * @throws IOException
	 */
	public static final void copyInputStream(	InputStream in,	OutputStream out)	throws IOException	{
		byte[] buffer = new byte[1024];
		int len;

		try {
			while((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
	
	/**
	 * Unzip a ZipedFile into goToFile directory.
	 * 
	 * @param fileToUnzip Zip file to unzip
	 * @param goToFile Directory to extract to file in it.
	 */
	public static final void unzip(File fileToUnzip, File goToFile)	{
		// A missing zip or target directory only prints the usage line; nothing is extracted.
		if (fileToUnzip != null	&& fileToUnzip.exists()	&& goToFile.exists()){
			try	(ZipFile zipFile = new ZipFile(fileToUnzip)) {
				Enumeration				entriesEnum;
				ZipEntry				anEntry;

				entriesEnum = zipFile.entries();

				while(entriesEnum.hasMoreElements()){
					anEntry = (ZipEntry)entriesEnum.nextElement();
					if (anEntry.isDirectory())	{
						LauncherLogger.getInstance().log(Level.INFO,"Extracting directory: " + anEntry.getName());
						LauncherLogger.getInstance().log(Level.INFO,"\t\t\t" + new File(goToFile,anEntry.getName()));
						entryFile(goToFile, anEntry.getName()).mkdirs();
						continue;
					}
					LauncherLogger.getInstance().log(Level.INFO,"Extracting file: " + anEntry.getName());
					// The parent folders are made here, as an archive may list a file before its
					// folders, or not list them at all.
					File file = entryFile(goToFile, anEntry.getName());
					file.getParentFile().mkdirs();
					copyInputStream(zipFile.getInputStream(anEntry),new BufferedOutputStream(new FileOutputStream(file)));
				}
			}
			catch (IOException ioe)	{
				// Extraction stops at the first failing entry; files already written stay on disk.
				LauncherLogger.getInstance().log(Level.SEVERE,"Unhandled exception:",ioe);
				return;
			}
		} else {
			System.err.println("## Usage: Unzip zipfile or not existing :" + fileToUnzip);
		}
	}

	/**
	 * Resolve a zip entry name against the extraction directory,
	 * making sure the result stays inside that directory.
	 */
	private static File entryFile(File baseDir, String name) throws IOException {
		// Canonical paths resolve ".." and links, so "../x" under /tmp/out becomes /tmp/x and is
		// rejected.
		String basePath = baseDir.getCanonicalPath();
		File target = new File(baseDir.getAbsoluteFile(), name);
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps /tmp/out2 from passing as inside /tmp/out; a root base
		// already ends with one.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// An entry resolving to the base itself, such as "./", is allowed.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + name);
		}
		return target;
	}
}
