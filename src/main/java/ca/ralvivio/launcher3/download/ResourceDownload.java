/*
 * Fetches one Resource from a DownloadSite by resolving the resource path against the site URL and
 * running a validated downloader synchronously on the calling thread. Both methods return the
 * downloaded value on success or the final STATUS otherwise, so callers must check the type.
 * Exceptions are logged and rethrown, and all downloads made here share one progress monitor.
 */
package ca.ralvivio.launcher3.download;

import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher3.config.LauncherLogger;

import java.net.URL;
import java.util.logging.Level;

public class ResourceDownload {
   
   //Monitor pour le message d'erreur ainsi que pour fichier en cour
   //pourcentage de progression et vitesse de telechargement
   private SyncProgressMonitor monitor = new SyncProgressMonitor();
   
   public Object downloadString(DownloadSite site, Resource resource) throws Exception {
      LauncherLogger log = LauncherLogger.getInstance(null);
      try {
         log.log("Downloading to String : "+resource);
         // Resolved like a relative link, so a site URL without a trailing slash loses its last
         // path segment.
         URL url = new URL(site.url,resource.getPath());
         ValidatedStringDownload downloader = new ValidatedStringDownload(url, resource.getPath());
			downloader.setMonitor(this.monitor);
         downloader.setMd5(resource.getMd5());
         // Called directly rather than on a new thread, so this blocks until the download ends.
         downloader.run();
         if ( downloader.getStatus() == STATUS.COMPLETE ) {
            return downloader.getString();
         } else {
            return downloader.getStatus();
         }
      } catch ( Exception e ) {
         log.log(Level.WARNING, "Failed to download "+resource);
         throw e;
      }
   }

   public Object downloadFile(DownloadSite site, Resource resource) throws Exception {
      LauncherLogger log = LauncherLogger.getInstance(null);
      try {
         log.log("Downloading to File : "+resource);
         URL url = new URL(site.url,resource.getPath());
         ValidatedFileDownload downloader = new ValidatedFileDownload(url, resource.getFile());
			downloader.setMonitor(this.monitor);
         downloader.setMd5(resource.getMd5());
         downloader.run();
         if ( downloader.getStatus() == STATUS.COMPLETE ) {
            // Returns the resource's File, the same target given to the downloader.
            return resource.getFile();
         } else {
            return downloader.getStatus();
         }
      } catch ( Exception e ) {
         log.log(Level.WARNING, "Failed to download "+resource);
         throw e;
      }
   }
	
	public SyncProgressMonitor getMonitor() {
		return this.monitor;
	}
	
	public void setMonitor(SyncProgressMonitor monitor) {
		this.monitor = monitor;
	}
	
}
