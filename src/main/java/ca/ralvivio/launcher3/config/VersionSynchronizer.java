/*
 * Applies a VersionDiff to the local install. It deletes every resource in the diff's delete list,
 * then downloads each resource in its download list into the local root, using every site from the
 * provider with the remote version name appended to the site's URL. The caller must set both the
 * monitor and the site provider before calling sync. The monitor receives task text, file and byte
 * totals, and per-file progress, and it is polled after each download for a cancel or pause
 * request. Any failed deletion aborts the run with a popup exception before downloading starts.
 */
package ca.ralvivio.launcher3.config;

import ca.ralvivio.launcher.util.JoinList;
import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.download.CancelException;
import ca.ralvivio.launcher3.download.DownloadSite;
import ca.ralvivio.launcher3.download.MultiSiteResourceDownload;
import ca.ralvivio.launcher3.download.Resource;
import ca.ralvivio.launcher3.download.SiteProvider;
import ca.ralvivio.launcher3.exception.PopupInformationException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VersionSynchronizer {

	private VersionDiff diff;
	private SyncProgressMonitor monitor;
	private SiteProvider siteProvider;

	/**
	 * A null diff is rejected here at construction, while the monitor and site provider are only
	 * checked when sync runs.
	 */
	public VersionSynchronizer(VersionDiff diff) {
		if (diff == null) {
			throw new NullPointerException("diff");
		}
		this.diff = diff;
	}

	public void sync() throws Exception {
		if (monitor == null) {
			throw new NullPointerException("monitor");
		}
		if (siteProvider == null) {
			throw new NullPointerException("siteProvider");
		}
		// -1) Preparation et lancement
		monitor.setCurrentTask("Initialisation...");

		// 0) Creation du dossier d'install si celui-ci n'existe pas
		if (!diff.local.root.exists()) {
			diff.local.root.mkdirs();
		}

		// 1) Suppression des fichiers necessaires
		monitor.setCurrentTask("Pr\u00e9paration du dossier d'installation...");
		System.gc();
		List<Resource> problematicResource = new ArrayList<Resource>();
		for (Resource resource : diff.toDelete) {
			boolean deleted = Util.deleteFile(resource.getFile());
			if (!deleted) {
				problematicResource.add(resource);
			}
		}
		// An undeletable file stops the sync here, so no download begins into a partly cleaned
		// folder. The message lists at most five paths: with 8 failures it shows 5 paths followed
		// by "...3 de plus".
		if (problematicResource.size() > 0) {
			// Construction de la liste des fichiers (max 5)
			int limit = 5;
			JoinList list = new JoinList("\n");
			for (int i = 0; i < problematicResource.size() && i < limit; i++) {
				list.add(problematicResource.get(i).getPath());
			}
			if (problematicResource.size() > limit) {
				list.add("..." + (problematicResource.size() - limit) + " de plus");
			}
			list.add("Veuillez vous assurer d'avoir ferm\u00d9 toutes les applications Ofys ouvertes et relancez Ofys");
			throw new PopupInformationException("Les fichiers suivants n'ont pus \u00eatre supprim\u00e9s : \n "
					+ list.toString());
		}

		// 2) Calcul des fichiers necessaires
		monitor.setCurrentTask("T\u00e9l\u00e9chargement de la version " + diff.remote.name);
		monitor.setTotalFiles(diff.toDownload.size());
		// The byte total is the sum of getLength over all pending downloads. It is advanced by
		// each file's full length once that file completes.
		long totalBytes = 0;
		for (Resource f : diff.toDownload) {
			totalBytes += f.getLength();
		}
		monitor.setTotalBytes(totalBytes);

		// 3) Telechargement de tous les fichiers necessaires
		// a) Ajout du repertoire de la version aux sites
		List<DownloadSite> sites = new ArrayList<DownloadSite>();
		for (DownloadSite site : siteProvider.getSites()) {
			// Only the url of the object returned by clone() is replaced. Both "base" and "base/"
			// become "base/<version name>/", so exactly one slash separates the two parts.
			DownloadSite c = site.clone();
			String url2 = c.url.toURI().toString();
			url2 = url2.endsWith("/") ? url2 + diff.remote.name + "/" : url2 + "/" + diff.remote.name + "/";
			c.url = new URL(url2);
			sites.add(c);
		}

		MultiSiteResourceDownload download = new MultiSiteResourceDownload(sites);
		download.setMonitor(monitor);
		for (Resource resource : diff.toDownload) {
			// The target file is assigned only after resolveInRoot has confirmed that the resource
			// path stays inside the install root.
			resource.setFile(resolveInRoot(diff.local.root, resource.getPath()));
			download.downloadFile(resource);
			monitor.workedFiles(1);
			monitor.workedBytes(resource.getLength());
			// Cancel and pause are checked only between files. A CancelException leaves the files
			// already downloaded in place.
			checkCanceledOrPaused(monitor);
		}

		// 4) Finalisation
		monitor.setCurrentFile(null);
		monitor.setCurrentFileTotalBytes(null);
		monitor.setCurrentFileWorkedBytes(null);
		monitor.setCurrentTask("Finalisation...");
		monitor.setCancelable(false);
		monitor.setDone();
	}

	/**
	 * Builds root/path and accepts it only if its canonical path starts with the root's canonical
	 * path plus a separator. The added separator keeps a sibling such as "install2" from passing
	 * for the root "install". Canonical paths resolve ".." segments, so a path like "../x" throws
	 * IOException.
	 */
	private static File resolveInRoot(File root, String path) throws IOException {
		File file = new File(root, path);
		String rootPath = root.getCanonicalPath();
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Chemin hors du dossier d'installation : " + path);
		}
		return file;
	}

	/**
	 * Throws CancelException at once if a cancel is requested. While paused, it sleeps in
	 * one-second steps and re-checks for cancel each time, so the calling thread stays blocked
	 * until the sync is resumed or canceled.
	 */
	private void checkCanceledOrPaused(SyncProgressMonitor monitor) throws Exception {
		if (monitor.isCanceled()) {
			doCancel();
		}
		while (monitor.isPaused()) {
			Util.sleep(1000);
			if (monitor.isCanceled()) {
				doCancel();
			}
		}
	}

	private void doCancel() throws Exception {
		throw new CancelException();
	}

	public SiteProvider getSiteProvider() {
		return siteProvider;
	}

	public void setSiteProvider(SiteProvider siteProvider) {
		this.siteProvider = siteProvider;
	}

	public SyncProgressMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(SyncProgressMonitor monitor) {
		this.monitor = monitor;
	}

}
