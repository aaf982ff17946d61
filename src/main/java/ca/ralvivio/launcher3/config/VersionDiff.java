package ca.ralvivio.launcher3.config;

import ca.ralvivio.launcher3.download.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computed once in the constructor; later edits to either index are not reflected.
 */
public class VersionDiff {
	public final Version local;
	public final Version remote;

	public final List<Resource> toDelete;

	public final List<Resource> toDownload;

	public VersionDiff(Version local, Version remote) {
		this.local = local;
		this.remote = remote;

		toDelete = new ArrayList<>();
		toDownload = new ArrayList<>();
		compare();

	}

	/**
	 * @return boolean, true if we have no diff between local and remote
	 */
	public boolean noDiff() {
		return toDelete.size() == 0 && toDownload.size() == 0;
	}

	/**
	 * @return boolean, true if we have diff between local and remote
	 */
	public boolean hasDiff() {
		return !noDiff();
	}

	/**
	 * Add all local to delete and all remote to download
	 */
	public void setDeleteAllDownloadAll() {
		toDelete.clear();
		toDelete.addAll(local.index);

		toDownload.clear();
		toDownload.addAll(remote.index);
	}

	/**
	 * Compare local and remote, and update toDelete and toDownload
	 */
	private void compare() {
		// Sorting reorders the callers' own lists.
		Collections.sort(local.index);
		Collections.sort(remote.index);

		toDelete.clear();
		toDelete.addAll(local.index);
		// Differences rely on Resource.equals. For example, local {a,b} and remote {b,c} give
		// delete {a} and download {c}.
		toDelete.removeAll(remote.index);

		toDownload.clear();
		toDownload.addAll(remote.index);
		toDownload.removeAll(local.index);
	}

	/**
	 * @return Object: the list of resources to delete
	 */
	public Object getToDeleteFiles() {
		return toDelete;
	}

	@Override
	public String toString() {
		return "VersionDiff [local=" + local + ", remote=" + remote + ", hasDiff()=" + hasDiff() + ", toDeleteCount=" + toDelete.size() + ", toDownloadCount=" + toDownload.size() + "]";
	}

}
