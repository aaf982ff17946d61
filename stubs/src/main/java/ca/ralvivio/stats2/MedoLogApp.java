/*
 * Stand-in for the MedoStats log service's MedoLogApp (ca.ralvivio.stats2), which can't be had
 * here: one log report, with only the members that LogHandler calls.
 */
package ca.ralvivio.stats2;

public class MedoLogApp {
	private int id;
	private int idApplication;
	private int idLevel;
	private String ipPoste;
	private long logDate;
	private String logTexte;
	private String nomPoste;
	private String nomUtilisateur;
	private String numeroClient;
	private String versionMedo;
	private byte[] logTextZip;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdApplication(int idApplication) {
		this.idApplication = idApplication;
	}

	public void setIdLevel(int idLevel) {
		this.idLevel = idLevel;
	}

	public void setIpPoste(String ipPoste) {
		this.ipPoste = ipPoste;
	}

	public void setLogDate(long logDate) {
		this.logDate = logDate;
	}

	public void setLogTexte(String logTexte) {
		this.logTexte = logTexte;
	}

	public void setNomPoste(String nomPoste) {
		this.nomPoste = nomPoste;
	}

	public void setNomUtilisateur(String nomUtilisateur) {
		this.nomUtilisateur = nomUtilisateur;
	}

	public void setNumeroClient(String numeroClient) {
		this.numeroClient = numeroClient;
	}

	public void setVersionMedo(String versionMedo) {
		this.versionMedo = versionMedo;
	}

	public byte[] getLogTextZip() {
		return logTextZip;
	}

	public void setLogTextZip(byte[] logTextZip) {
		this.logTextZip = logTextZip;
	}

	@Override
	public String toString() {
		return "MedoLogApp [id=" + id + ", idApplication=" + idApplication + ", idLevel=" + idLevel + ", ipPoste=" + ipPoste
				+ ", logDate=" + logDate + ", logTexte=" + logTexte + ", nomPoste=" + nomPoste + ", nomUtilisateur="
				+ nomUtilisateur + ", numeroClient=" + numeroClient + ", versionMedo=" + versionMedo + "]";
	}
}
