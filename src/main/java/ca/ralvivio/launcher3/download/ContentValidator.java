package ca.ralvivio.launcher3.download;

/**
 * Valide le contenu téléchargé d'une ressource. Retourne null si le contenu est
 * valide, sinon une description de la raison du rejet (cette raison alimente le
 * journal de l'application).
 */
public interface ContentValidator {
    /**
     * Null always means accepted, so a rejection must return a non-null reason.
     */
    String validate(String content);
}
