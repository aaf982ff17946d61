package ca.ralvivio.launcher3.download;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One download site and its failures. A failing site is tried again until MAX_FAILURES is
 * reached; then it gives up until reset.
 */
public class DownloadSite implements Cloneable {
	private static final int MAX_FAILURES = 3;

	public URL url;
	private int failures;

	public DownloadSite(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	/**
	 * @return the failures so far, this one included
	 */
	public int failed() {
		return ++failures;
	}

	public boolean giveUp() {
		return failures >= MAX_FAILURES;
	}

	public void reset() {
		failures = 0;
	}

	@Override
	public DownloadSite clone() {
		try {
			return (DownloadSite) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
