/*
 * Downloads a file through the parent's runNio and, when an expected MD5 is set, compares it with
 * the digest of the written target. On a mismatch the file is deleted and run calls itself to
 * download again. Because maxMd5RetryCount is 2, at most one retry happens, and a second mismatch
 * deletes the file and sets status ERROR. An exception while computing the digest also sets ERROR.
 */
package ca.ralvivio.launcher3.download;

import ca.ralvivio.launcher.util.Util;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ValidatedFileDownload extends FileDownload {
	private static final Logger logger = Logger.getLogger(ValidatedFileDownload.class.getName());
	private String      md5;
	private int md5RetryCount = 0;
	private int maxMd5RetryCount = 2;
	
	public ValidatedFileDownload(URL from, File target) {
		super(from, target);
	}

	@Override
	public void run() {
		super.runNio();
		if (getStatus() == STATUS.COMPLETE) {
			try {
				// With no expected digest set, a COMPLETE download is accepted without a check.
				if (md5 != null) {
					String targetMd5 = Util.computeMd5(getTarget());
					// Comparison is exact and case-sensitive, so the value passed to setMd5 must
					// match the text format Util.computeMd5 returns.
					if (!targetMd5.equals(md5)) {
						md5RetryCount ++;
						// Trace: first mismatch, count 1 < 2, retry; second mismatch, count 2,
						// give up. The counter is never reset.
						if (md5RetryCount < maxMd5RetryCount) {
							getMonitor().setMessage("Erreur. fichier corrompu. Essai " + md5RetryCount);
							Util.deleteFile(getTarget());
							run();
						} else {
							Util.deleteFile(getTarget());
							setStatus(STATUS.ERROR);
							getMonitor().setMessage("Erreur. fichier corrompu. Abandon");
						}
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to compute md5 of target file");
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
