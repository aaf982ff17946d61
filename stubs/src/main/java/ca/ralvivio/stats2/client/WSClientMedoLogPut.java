/*
 * Stand-in for the MedoStats web service client (ca.ralvivio.stats2.client), which can't be had
 * here. It contacts no host: each report it is given is kept, readable (its log text unzipped), in
 * the folder named by the system property medostats.folder (default: java.io.tmpdir/medostats).
 */
package ca.ralvivio.stats2.client;

import ca.ralvivio.stats2.MedoLogApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

public class WSClientMedoLogPut {
	private final String url;

	private WSClientMedoLogPut(String url) {
		this.url = url;
	}

	public static WSClientMedoLogPut getInstance(String url) {
		return new WSClientMedoLogPut(url);
	}

	/**
	 * @return TRUE when the report is stored, FALSE otherwise
	 */
	public Boolean addMedoLogProvApp(int provider, String password, MedoLogApp log) {
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(log.getLogTextZip())));
			Object text = in.readObject();
			in.close();
			File folder = new File(System.getProperty("medostats.folder", new File(System.getProperty("java.io.tmpdir"), "medostats").getPath()));
			folder.mkdirs();
			File report = new File(folder, "medolog-" + System.currentTimeMillis() + "-" + log.getId() + ".txt");
			String content = "url=" + url + "\nprovider=" + provider + "\n" + log + "\n\n" + text;
			Files.write(report.toPath(), content.getBytes(StandardCharsets.UTF_8));
			return Boolean.TRUE;
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}
}
