/*
 * Fetches data through the parent's run and, when an expected MD5 is set, checks the digest of
 * getBytes() against it in memory. On a mismatch run calls itself again. With maxMd5RetryCount at
 * 2 there is one retry, and a second mismatch sets status ERROR. No file is involved, so nothing
 * is deleted. A digest failure also sets ERROR.
 */
package ca.ralvivio.launcher3.download;

import ca.ralvivio.launcher.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ValidatedStringDownload extends StringDownload {
	private static final Logger logger = Logger.getLogger(ValidatedStringDownload.class.getName());
	private String      md5;
	private int md5RetryCount = 0;
	private int maxMd5RetryCount = 2;
	
	public ValidatedStringDownload(URL url, String description) throws MalformedURLException {
		super(url, description);
	}

	@Override
	public void run() {
		super.run();
		if (getStatus() == STATUS.COMPLETE) {
			try {
				if (md5 != null) {
					String targetMd5 = Util.computeMd5(getBytes());
					// This is an exact string match, so case and format must equal what
					// Util.computeMd5 returns.
					if (!targetMd5.equals(md5)) {
						md5RetryCount ++;
						// The counter lives on the instance and is never reset: the first mismatch
						// (1) retries and the second (2) aborts.
						if (md5RetryCount < maxMd5RetryCount) {
							getMonitor().setMessage("Erreur. fichier corrompu. Essai " + md5RetryCount);
							run();
						} else {
							setStatus(STATUS.ERROR);
							getMonitor().setMessage("Erreur. fichier corrompu. Abandon");
						}
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to compute md5 of target data");
				setStatus(STATUS.ERROR);
			}

		}
	}

	public String getMd5() {
		return md5;
	}


	public void setMd5(String md5) {
		this.md5 = md5;
	}

}
