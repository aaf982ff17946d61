package ca.ralvivio.launcher3.download;

import ca.ralvivio.launcher3.config.LauncherLogger;
import ca.ralvivio.launcher3.exception.NoMoreDownloadProdiderException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Tries each download site in turn until one returns usable content; a failing site is retried
 * until it gives up.
 */
public class MultiSiteResourceDownload extends ResourceDownload {
	private ArrayList<DownloadSite> reference;
	private ArrayList<DownloadSite> sites;
	/**
	 * Static, so shared by every instance: a later download starts at the site left current by the
	 * previous one, and reset does not clear it.
	 */
	private static int currentSiteIndex = 0;

	public MultiSiteResourceDownload(List<DownloadSite> sites) {
		super();
		// Both lists are copies, so later changes to the caller's list have no effect; reference
		// restores sites on each reset.
		reference = new ArrayList<DownloadSite>(sites);
		this.sites = new ArrayList<DownloadSite>(sites);
	}

	public String downloadString(Resource resource) throws NoMoreDownloadProdiderException {
		return downloadString(resource, null);
	}

	/**
	 * Télécharge une ressource texte et valide son contenu. Si la réponse reçue
	 * n'est pas valide (page HTML ou contenu rejeté par
	 * <code>validator</code>), le site suivant est interrogé. Aucune donnée
	 * invalide n'est donc retournée.
	 * 
	 * @param resource
	 *            la ressource à télécharger
	 * @param validator
	 *            validateur optionnel ; null si aucune validation supplémentaire
	 *            n'est nécessaire (le contrôle d'intégrité de base reste appliqué)
	 * @return le contenu validé, ou null si le téléchargement s'est avéré annulé
	 * @exception NoMoreDownloadProdiderException
	 *                lorsqu'aucun site ne répond correctement
	 */
	public String downloadString(Resource resource, ContentValidator validator)
			throws NoMoreDownloadProdiderException {
		// Clears every site's failure state, so each call starts with all sites available again.
		reset();
		String data = null;
		DownloadSite site = getSite();
		while(data == null && site != null) {

			try {
				Object object = super.downloadString(site, resource);
				if(object instanceof String) {
					String invalidReason = validate((String) object, validator);
					if(invalidReason == null) {
						data = (String) object;
					} else {
						// Contenu rejeté : on notifie et on passe au site suivant
						// pour ne jamais propager de données invalides.
						LauncherLogger.getInstance(null).log(Level.WARNING,
								"Contenu invalide pour " + resource.getPath() + " sur le site " + site.url + " : "
										+ invalidReason);
					}
				} else if(object == STATUS.CANCEL) {
					// On cancel the loop ends with data null but site non-null, so null is
					// returned instead of throwing.
					break;
				}
			} catch(Exception e) {
				// skip
			}

			if(data == null) {

				// Both exceptions and rejected content count as a failure of the current site.
				siteFailed();
				site = getSite();
			}
		}

		// Throws only once every site has given up.
		if((data == null) && site == null) {

			throw new NoMoreDownloadProdiderException("Impossible de lire le fichier " + resource.getPath() + ".  Aucun site de téléchargement ne répond.");
		}
		return data;
	}

	public File downloadFile(Resource resource) throws NoMoreDownloadProdiderException {
		reset();
		File data = null;
		DownloadSite site = getSite();
		while(data == null && site != null) {

			try {
				Object object = super.downloadFile(site, resource);
				if(object instanceof File) {
					data = (File) object;
				} else if(object == STATUS.CANCEL) {
					break;
				}
			} catch(Exception e) {
				// skip
			}

			if(data == null) {

				siteFailed();
				site = getSite();
			}
		}

		if((data == null) && site == null) {

			throw new NoMoreDownloadProdiderException("Impossible de lire le fichier " + resource.getPath() + ".  Aucun site de téléchargement ne répond.");
		}
		return data;
	}

	/**
	 * Applique le contrôle d'intégrité de base (détection de réponse HTML) puis
	 * délègue au validateur spécifique éventuel. Retourne null si le contenu est
	 * valide, sinon la raison du rejet.
	 */
	private static String validate(String content, ContentValidator validator) {
		if(looksLikeHtml(content)) {
			return "page HTML reçue au lieu du fichier attendu (filtre Web, proxy ou page d'erreur ?)";
		}
		if(validator != null) {
			return validator.validate(content);
		}
		return null;
	}

	/** Vrai si la réponse ressemble à une page HTML plutôt qu'à un fichier texte brut. */
	private static boolean looksLikeHtml(String content) {
		// Trimming keeps leading whitespace from hiding markup. Only the first 512 characters are
		// checked, lowercased, so "  <HTML>" is caught.
		String start = content.trim();
		start = start.substring(0, Math.min(start.length(), 512)).toLowerCase();
		return start.startsWith("<!doctype") || start.startsWith("<html")
				|| start.contains("<head") || start.contains("<body");
	}

	private void reset() {
		sites.clear();
		sites.addAll(reference);
		for(DownloadSite site : sites) {

			site.reset();
		}
	}

	/**
	 * Scans at most one full turn from currentSiteIndex, wrapping at the end, for a site that has
	 * not given up. Returns null if all have given up or the list is empty.
	 */
	private DownloadSite getSite() {

		int size = sites.size();
		for(int i = 0; i < size; i++) {

			if(currentSiteIndex >= size) {
				currentSiteIndex = 0;
			}
			DownloadSite site = sites.get(currentSiteIndex);

			if(!site.giveUp()) {

				return site;
			}
			currentSiteIndex++;
		}
		return null;
	}

	private void siteFailed() {
		// Relies on currentSiteIndex being unchanged since the loop's getSite, so the same site is
		// charged with the failure.
		DownloadSite site = getSite();
		if(site != null) {

			int errorCount = site.failed();
			LauncherLogger.getInstance(null).log(Level.WARNING, "Le site " + site.url.getPath() + " ne répond pas (" + errorCount + ").");

			if(site.giveUp()) {

				// The index moves on only when the site gives up, so a site is retried until its
				// failure limit.
				currentSiteIndex++;
				LauncherLogger.getInstance(null).log(Level.WARNING, "Le site " + site.url.getPath() + " ne répond plus.");
			}
		}
	}
}
