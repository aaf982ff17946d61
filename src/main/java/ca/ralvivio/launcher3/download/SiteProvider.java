/*
 * getSites returns the very list passed to the constructor, so changes made through either are
 * shared.
 */
package ca.ralvivio.launcher3.download;

import java.util.List;

/**
 * classe qui peut contenir plusieurs sites
 */

public class SiteProvider {
   
   private List<DownloadSite> sites;
   
   public SiteProvider(List<DownloadSite> sites) {
      this.sites = sites;
   }

   public List<DownloadSite> getSites(){
      return this.sites;
   }

}
