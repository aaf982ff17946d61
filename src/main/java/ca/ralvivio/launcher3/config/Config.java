/*
 * Builds and holds the launcher's single configuration. It reads a bundled properties resource,
 * optional relay URLs and a proxy file, turns command-line arguments into registered commands, and
 * picks an install folder (a fixed Windows path or the user's home) that the other folders are
 * derived from. getInstance must run init, listCommands and finishInit in that order, and the
 * static helpers read the shared config field, so they only work after that. Versions are lists of
 * resources with a path, md5 and length: the installed side comes from hashing local files, and
 * the remote side from downloading versions.txt and each version's index.txt. VersionDiff and
 * VersionSynchronizer then bring a folder in line. Static helpers check and replace the launcher
 * jar, install a chosen version behind a Swing progress dialog, build the Java command that starts
 * the Equinox launcher, and time a splash window.
 */
package ca.ralvivio.launcher3.config;

import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Unzip;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.command.AbstractCommand;
import ca.ralvivio.launcher3.config.command.BuildBatCommand;
import ca.ralvivio.launcher3.config.command.BuildProxyCommand;
import ca.ralvivio.launcher3.config.command.ChangeLanguageCommand;
import ca.ralvivio.launcher3.config.command.CheckVersionCommand;
import ca.ralvivio.launcher3.config.command.CheckVersionCommand2;
import ca.ralvivio.launcher3.config.command.CreateShortCutCommand;
import ca.ralvivio.launcher3.config.command.HelpCommand;
import ca.ralvivio.launcher3.config.command.HelpCommand2;
import ca.ralvivio.launcher3.config.command.KnowInstallCommand;
import ca.ralvivio.launcher3.config.command.LaunchCommand;
import ca.ralvivio.launcher3.config.command.NeedNormalStreamCommand;
import ca.ralvivio.launcher3.config.command.NoFlushCommand;
import ca.ralvivio.launcher3.config.command.NoShortCutCommand;
import ca.ralvivio.launcher3.config.command.SkipValidationCommand;
import ca.ralvivio.launcher3.config.command.SysoutPathCommand;
import ca.ralvivio.launcher3.config.command.UpdateLauncherCommand;
import ca.ralvivio.launcher3.config.command.UpdateLauncherRetroCommand;
import ca.ralvivio.launcher3.config.command.UpdateOfysCommand;
import ca.ralvivio.launcher3.config.command.WaitCommand;
import ca.ralvivio.launcher3.download.ContentValidator;
import ca.ralvivio.launcher3.download.DownloadProgressDialog;
import ca.ralvivio.launcher3.download.DownloadSite;
import ca.ralvivio.launcher3.download.MultiSiteResourceDownload;
import ca.ralvivio.launcher3.download.Resource;
import ca.ralvivio.launcher3.download.SiteProvider;
import ca.ralvivio.launcher3.download.StringDownload;
import ca.ralvivio.launcher3.exception.NoMoreDownloadProdiderException;
import ca.ralvivio.launcher3.exception.NotToSendException;
import ca.ralvivio.launcher3.exception.PopupInformationException;
import ca.ralvivio.launcher3.exception.PopupInformationWithQuestionException;
import ca.ralvivio.launcher3.exception.QuietException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * One instance is kept in both instance and config; the static helpers below reach it only through
 * config, so getInstance must have run first.
 */
public class Config {
	
	/**
	 * Resource path resolved through the class loader in initGeneralConfig, so it must be on the
	 * class path, not on disk.
	 */
	private static final String CONFIG_FILE = "ca/ralvivio/launcher3/ressources/config.properties";
	
	private static final String LAUNCHER_VERSION = "5.0";
	public static final String JAR_NAME = "OfysLauncher.jar";
	/**
	 * Path relative to the root folder, written into the macOS app script by createShortCut.
	 */
	public static final String JAR_NAME_EXT = "launcher/"+JAR_NAME;

	/**
	 * Key of the chosen language in ofysProperties; since launchOfys turns every ofysProperties
	 * entry into a -D option, the language reaches the launched program as this system property.
	 */
	public final static String LANG_PROP_KEY = "osgi.nl";

	protected static Config instance;
	protected boolean haveBeenInit  = false;
	
	protected String installFolderName;
	
	/**
	 * Set through setUpdateOfysCommand; when true, installOfys and isInstallValid target the last
	 * remote version instead of the one already installed.
	 */
	private boolean updateOfysCommand;
	/**
	 * Merged in finishInit from the bundled resource, the language, any active relay file and, in
	 * launchOfys, the Equinox settings; every entry still present at launch becomes a -D option.
	 */
	protected Properties ofysProperties;
	/**
	 * Holds one object per known command; listCommands adds those same objects to commands, so
	 * parameters are stored on the registry objects themselves.
	 */
	protected List<AbstractCommand> commandsRegister;
	protected List<AbstractCommand> commands = new ArrayList<>();
	protected static LauncherLogger logger;
	/**
	 * Stays null unless proxy.prop exists in the root folder.
	 */
	protected Properties proxyProperties;
	
	protected File installFolder;
	private File rootFolder;
	protected File ofysFolder;
	private File launcherFolder;
	private File updateFolder;
	private File oldUpdateFolder;
	
	/**
	 * Built from the semicolon-separated ofys.download property in initProvider.
	 */
	protected SiteProvider ofysSiteProvider;
	private SiteProvider launcherSiteProvider;
	
	
	private ConfigFileManager configFileManager;
	
	/**
	 * Cache of the hashed install; installOfys clears it after a sync so the next read hashes the
	 * folder again.
	 */
	protected Version ofysInstalledVersion;
	/**
	 * Cache of the remote version list, kept in versions.txt order, so callers take the last entry
	 * as the newest.
	 */
	protected List<Version> ofysRemoteVersions;
	
	/**
	 * Cache of the last entry of the launcher's versions.txt.
	 */
	protected Version launcherRemoteVersion;
	
	public static JFrame frame;
	public static Config config;
	
	
	
	/**
	 * Only the first call builds the configuration; later calls return the same object and ignore
	 * type and args.
	 */
	public static Config getInstance (final String type, String[] args) throws Exception{
		if (instance == null){
			config = instance = new Config (type);
			instance.init ();
			
			// listCommands needs the registry filled by init, and finishInit logs the parsed
			// commands, so this order cannot change.
			instance.listCommands (args);
			instance.finishInit ();
		}
		return instance;
	}
	
	/**
	 * The type becomes the install folder name, which names the root folder and the version-file
	 * path that isOfysInstallThere probes.
	 */
	protected Config(String type) throws Exception{
		ofysProperties = new Properties();
		logger = LauncherLogger.getInstance(this);
		setInstallFolderName(type);
	}
	
	/**
	 * Registration order matters: listCommands stops at the first registered command whose name
	 * matches an argument.
	 */
	public void init () throws Exception{
		if (haveBeenInit) throw new Exception ("Config have already been instanciated.");

		
		commandsRegister = new ArrayList<AbstractCommand>();
		
		commandsRegister.add (new HelpCommand ());
		commandsRegister.add (new HelpCommand2());
		commandsRegister.add (new ChangeLanguageCommand ());
		commandsRegister.add (new BuildBatCommand ());
		commandsRegister.add (new BuildProxyCommand ());
		commandsRegister.add (new CreateShortCutCommand ());
		commandsRegister.add (new KnowInstallCommand ());
		commandsRegister.add (new CheckVersionCommand ());
		commandsRegister.add (new CheckVersionCommand2());
		commandsRegister.add (new WaitCommand ());
		commandsRegister.add (new LaunchCommand ());
		commandsRegister.add (new UpdateLauncherCommand ());
		commandsRegister.add(new UpdateLauncherRetroCommand());
		commandsRegister.add (new NoFlushCommand ());
		commandsRegister.add (new NeedNormalStreamCommand ());
		commandsRegister.add (new SkipValidationCommand());
		commandsRegister.add(new NoShortCutCommand());
		commandsRegister.add(new UpdateOfysCommand());
		commandsRegister.add(new SysoutPathCommand());
	}
	
	
	public static String getConfigFile() {
		return CONFIG_FILE;
	}

	public static String getLauncherVersion(){
		return LAUNCHER_VERSION;
	}
	
	public Properties getOfysProperties() {
		return ofysProperties;
	}

	public List<AbstractCommand> getCommandsRegister() {
		return commandsRegister;
	}

	public void setCommandsRegister(List<AbstractCommand> commandsRegister) {
		this.commandsRegister = commandsRegister;
	}

	public void setUpdateOfysCommand(boolean b){
		this.updateOfysCommand = b;
	}
	
	/**
	 * initGeneralConfig runs first because initInstallFolder reads its gmf-install key. The
	 * folders must be set before initProxyInfo and initLanguage read the root folder. The relay
	 * step runs before initProvider so an active relay can replace the download site lists.
	 */
	public void finishInit () throws Exception {
		logger.init ();
		logger.log("---- Parameter used for the launcher ----");
		for (AbstractCommand ac : commands)
			logger.log (ac.toString ());
		
		
		initGeneralConfig();
		
		initInstallFolder ();
		
		// The root is the install folder plus the type, for example home/ofystest; the Ofys,
		// launcher, temp and update folders all sit inside it.
		setRootFolder(new File(installFolder, getInstallFolderName()));
		ofysFolder = new File (getRootFolder(), "Ofys");
		setLauncherFolder(new File (getRootFolder(), "launcher"));
		setUpdateFolder(new File(getRootFolder(), "temp"));
		setOldUpdateFolder(new File(getRootFolder(), "update"));
		
		
		initProxyInfo ();
		
		initLanguage();
		
		initGeneralConfigWithDistantURL();
		
		
		initProvider();
		
		// ConfigFileManager needs the root folder, so it is created only after the folders are
		// known.
		setConfigFileManager(new ConfigFileManager (getRootFolder()));
		
		getConfigFileManager().setConfigPropFromFoundFiles();
		getConfigFileManager().logConfigFiles();
	}
	
	
	protected void initProvider() throws Exception {
		logger.log("Init download site providers...");
		// Both download keys must be present: getProperty returns null for a missing key and the
		// split would fail. A value such as "a;b" gives two DownloadSite entries.
		String[] ops = ofysProperties.getProperty("ofys.download").split (";");
		// Removing the key keeps the site list out of the -D options that launchOfys builds from
		// ofysProperties.
		ofysProperties.remove ("ofys.download");
		List<DownloadSite> ds = new ArrayList<DownloadSite> ();
		for (String op : ops){
			ds.add (new DownloadSite (op));
			logger.log ("  Ofys site: "+op);
		}
		ofysSiteProvider = new SiteProvider( ds );
		
		
		
		ops = ofysProperties.getProperty("launcher.download").split (";");
		ofysProperties.remove ("launcher.download");
		ds = new ArrayList<DownloadSite> ();
		for (String op : ops){
			ds.add (new DownloadSite (op));
			logger.log ("  Launcher site: "+op);
		}
		setLauncherSiteProvider (new SiteProvider(ds));
	}
	
	/**
	 * Defaults to "fr_ca" and uses the whole content of root/ofys.lang when that file exists;
	 * saveLangageFile writes the value back.
	 */
	protected void initLanguage() {
		File lgFile = new File (getRootFolder(), "ofys.lang");
		String lg = "fr_ca";
		if (lgFile.exists()){
			lg = Util.readFile(lgFile);
		}
		
		ofysProperties.put(LANG_PROP_KEY, lg);
		logger.log ("->Choosen langage: "+lg);
	}

	/**
	 * Every entry of proxy.prop is kept in proxyProperties, but only entries with a non-blank
	 * value are set as JVM system properties, so a blank entry leaves any existing system property
	 * unchanged.
	 */
	protected void initProxyInfo () throws Exception {
		File lgFile = new File (getRootFolder(), "proxy.prop");
		logger.log("->Check for proxy... ("+lgFile.getAbsolutePath ()+")");
		if (lgFile.exists()){
			proxyProperties = new Properties();
			
			logger.log("\tProxy exist : loading properties.  If nothing happen after, remove the proxy file.");
			
			Properties p = new Properties();
	        InputStream sras = new FileInputStream(lgFile);
	        p.load (sras);
	        sras.close();
	        proxyProperties.putAll(p);
	        // Non-empty proxy entries become JVM system properties
	        for (Map.Entry<Object, Object> set : p.entrySet()){
	        	// The String casts hold because Properties.load only stores strings.
	        	if (set.getValue()!= null && ((String)set.getValue ()).trim().length() > 0)
	        		System.setProperty ((String)set.getKey(), (String)set.getValue());
	        }
	        for (Entry<Object, Object> entry : p.entrySet())
	        	logger.log("  -"+entry.getKey()+"\t:\t"+entry.getValue());
		}
		
	}

	/**
	 * Two modes. With the gmf-install property, the fixed folder is used and may be created after
	 * the user confirms. Otherwise an existing install in user.home or USERPROFILE is used, and
	 * failing that the first of them that passes isFolderHasRight.
	 */
	protected void initInstallFolder() throws Exception {
		logger.log("Init Install Folder");
		if (ofysProperties.containsKey("gmf-install")){
			logger.log("It's a gmf install.");
			File f = new File ("C://infodata/");
			// When no install is found here, the folder is created only on the user's consent and
			// must then pass the rights check before it is used.
			if (!isOfysInstallThere(f)){
				logger.log("Ofys is not install gmf in : "+f+".");
				logger.log("Is "+f+" base folder exist?");
				if (!f.exists()){
					logger.log("No he don't: ask user if he want to create the folder:");
					
					int response = JOptionPane.showConfirmDialog(null, "alys n'est présentement pas installé et désire créer le dossier C://Infodata/ pour poursuivre.\n\nVoulez-vous permettre à alys de créer le dossier?");
					System.out.println("REPONSE: "+response);
					// showConfirmDialog returns YES_OPTION only for Yes; for No, Cancel or a
					// closed dialog the folder stays absent, and the rights check below then fails
					// because isFolderHasRight needs an existing directory.
					if (response == JOptionPane.YES_OPTION){
						logger.log("User wants OfysLauncher to create the folder.");
						f.mkdir ();
						if (! f.exists())
						{
							logger.log (Level.SEVERE, "Ofys failed to create folder "+f);
							throw new PopupInformationException ("Vous avez lancé alys en mode 'GMF' et demandé à alys de créer le dossier "+f+".  Cette opération a échoué.  Vous devez avoir les droit d'écriture/lecture/modification sur le dossier 'C://infodata/' .  Veuillez contacter votre CSA.");
						}
						else {
							logger.log("OfysLauncher has created "+f+" successful!");
						}
					} else {
						logger.log (Level.WARNING, "User doesn't want to create the folder. It will throw an error.");
					}
					
				}
				else {
					logger.log ("Yes, it exists!");
				}
				
				if (!isFolderHasRight(f))
					throw new PopupInformationException ("Vous avez lancé alys en mode 'GMF'.  Cette opération a échoué.  Vous devez avoir les droits d'écriture/lecture/modification sur le dossier 'C://infodata/' .  Veuillez contacter votre CSA.");
				installFolder = f;
					
			} else {
				logger.log("Ofys is install.");
				if (!isFolderHasRight(f))
					throw new PopupInformationException ("alys est installé dans "+f+" mais ne possède pas les droits suffisants pour se lancer correctement. Corrigez ce problème et relancez alys.");
				installFolder = f;
			}
			
		} else {
			logger.log("It's a normal (user profile) install.");
			String homePath = System.getProperty("user.home");
			// Becomes true when the home folder holds no install but passes the rights check,
			// making it a candidate for a new install.
			boolean canBeJH = false;
			File homeOfysFile = new File (homePath);
			
			if (isOfysInstallThere(homeOfysFile)){
				logger.log("Ofys is install.");
				if (!isFolderHasRight(homeOfysFile))
					throw new PopupInformationException ("alys est installé dans "+homeOfysFile+" mais ne possède pas les droits suffisant pour se lancer correctement.  Corrigez ce problème et relancez alys.");
				installFolder = homeOfysFile;
			}
			else {
				logger.log("Ofys is not install.");
				if (isFolderHasRight(homeOfysFile)){
					logger.log("K");
					canBeJH = true;
				}
			}
			boolean canBeWH = false;
			File wOfysFile = null;
			// USERPROFILE is only probed on Windows and only when the home folder did not already
			// hold an install.
			if (installFolder == null && Util.isWindows()){
				logger.log("On windows, check for the other home file.");
				wOfysFile = new File (System.getenv().get("USERPROFILE"));
				if (isOfysInstallThere(wOfysFile) ){
					logger.log("Ofys is install.");
					if (wOfysFile.exists() && isFolderHasRight( wOfysFile ) )
						installFolder = wOfysFile;
					else
						throw new PopupInformationException ("alys est installé dans "+wOfysFile+" mais ne possède pas les droits suffisant pour se lancer correctement.  Corrigez ce problème et relancez alys.");
					
				}
				else {
					// USERPROFILE becomes a candidate only when the home folder could not take a
					// new install.
					if (!canBeJH){
						logger.log("Ofys is not install.");
						if (wOfysFile.exists() && isFolderHasRight(wOfysFile))
							canBeWH = true;
					}
				}
			}
			// The home folder wins over USERPROFILE. When neither is usable, the error names both
			// paths, or only home when USERPROFILE was never probed.
			if (installFolder == null){
				logger.log("Ofys is definitively not install, so we gonna look what is the best way to install.");
				if (canBeJH)
					installFolder = homeOfysFile;
				else if (canBeWH){
					installFolder = wOfysFile;
				}
				else
					throw new PopupInformationException ("Vous avez tentez de lancer alys dans votre répertoire utilisateur ("+homeOfysFile.getAbsolutePath ()+(wOfysFile == null ? "" : ", "+wOfysFile.getAbsolutePath () )+").  Vous devez avoir les droit d'écriture/lecture/modification sur votre dossier.  Veuillez contacter votre CSA. ");
			}
			
		}
		
		// The home case may pick a folder that does not exist yet, so it is created here before
		// the root folder is derived from it.
		if (!installFolder.exists()) {
			logger.log("Install folder '"+installFolder.getAbsolutePath ()+"' doesn't exist. We gonna create it.");
			installFolder.mkdirs ();
		}
		logger.log ("Dossier d'installation : "+installFolder.getAbsolutePath ()+" : "+installFolder.isDirectory ());
	}

	// Checks write, read and delete rights by round-tripping a test file in the folder
	public static boolean isFolderHasRight(File folder) {
		
		// Returns true only when every step succeeds: the folder exists and is a directory, the
		// test file is written, reads back exactly "test", and is gone after delete. Any other
		// outcome returns false.
		logger.log (Level.CONFIG, "isFolderHasRight checking for folder:"+folder.getAbsolutePath ());
		
		if (folder.exists() && folder.isDirectory ()){
			logger.log (Level.CONFIG, "folder exist:"+folder.getAbsolutePath ());
			File fTest = new File (folder, "accesTestFile");
			Util.saveToFile (fTest, "test");
			if (fTest.exists ()){
				logger.log (Level.CONFIG, "File test does exist:"+fTest.getAbsolutePath ());
				String tt = Util.readFile(fTest);
				if ("test".equals (tt)){
					logger.log (Level.CONFIG, "And can read it back "+fTest.getAbsolutePath ());
					fTest.delete();
					if (!fTest.exists()){
						return true;
					}
					else
						logger.log (Level.CONFIG, "But cannot delete the file:"+fTest.getAbsolutePath ());
				}
			} else
				logger.log (Level.CONFIG, "But file test does not exist:"+fTest.getAbsolutePath ());
		}
		logger.log (Level.CONFIG, "isFolderHasRight returns false for folder:"+folder.getAbsolutePath ());
		return false;
	}

	/**
	 * An install is recognised by one file, for example folder/ofys/Ofys/ofys.version when the
	 * install folder name is "ofys".
	 */
	public boolean isOfysInstallThere (File folder) {
		File vFile = new File (folder, getInstallFolderName()+"/Ofys/ofys.version");
		logger.log("Is ofys installed here? "+vFile.exists ()+" : "+vFile.getAbsolutePath ());
		return vFile.exists();
	}

	
	
	
	/**
	 * Searches only the commands parsed from the arguments, not the registry, so it returns null
	 * for a known command that was not given; with duplicates the first one parsed wins.
	 */
	public AbstractCommand getCommand ( String command ) {
		for ( AbstractCommand ac : commands ){
			if ( ac.getCommandName().equals(command) )
				return ac;
		}
		return null;
	}
	
	public File getInstallFolder() {
		return installFolder;
	}

	public void setInstallFolder(File installFolder) {
		this.installFolder = installFolder;
	}

	protected void initGeneralConfig() throws Exception {
		logger.log("---- Init ofys launch config ----");
		Properties p = new Properties();
        // The resource must exist: getResourceAsStream returns null for a missing one and load
        // then fails. Keys already in ofysProperties are overwritten by putAll.
        InputStream sras = this.getClass().getClassLoader ().getResourceAsStream (getConfigFile()); 
        p.load (sras);
        sras.close();
        ofysProperties.putAll(p);
        for (Entry<Object, Object> entry : p.entrySet())
        	logger.log("  -"+entry.getKey()+"\t:\t"+entry.getValue());
		
	}
	
	// Each argument names a registered command; following arguments accepted by it become its parameters
	protected void listCommands(String[] args) throws NotToSendException {
		AbstractCommand ac;
		// Example trace: args {A, p, B}, where A accepts p and B is another command. A gets [p],
		// the index moves by two to B, and B gets [] because nothing follows. An argument that the
		// current command rejects ends its parameter list and is read as the next command name. An
		// unknown name throws NotToSendException.
		for (int index=0; index<args.length; ){
			String sA = args[index];
			ac = null;
			for (AbstractCommand act : commandsRegister){
				if (act.getCommandName().equals(sA)){
					ac = act;
					break;
				}
			}
			if (ac==null){
				throw new NotToSendException ("No commands exist for '"+sA+"'.  User -h or -help.");
			}
			List<String> params = new ArrayList<String> ();
			
			// index+1+params.size() is the position of the next candidate parameter; the loop ends
			// at the end of args or at the first argument the command rejects.
			while (index+1+params.size () < args.length){
				String param = args[index+1+params.size ()];
				if (ac.isValidParameter(param))
					params.add (param);
				else
					break;
			}
			index += params.size ()+1;
			ac.setParameters(params);
			// A command named twice is added twice as the same registry object.
			commands.add (ac);
		}

	}
	
	/**
	 * Downloads synchronously through a SyncProgressMonitor. It returns null both when any
	 * exception occurs and when the text parses to no properties, so callers treat both cases as
	 * not found.
	 */
	public Properties readPropertiesFromUrl (URL url) throws Exception {
		
		Properties prop = null;
		try {
			logger.log("Read index of : "+url);
			StringDownload download = new StringDownload(url, "propertiesFromUrl");
			download.setMonitor(new SyncProgressMonitor());
			download.run();

			String text = download.getString();

			Properties propTemp = new Properties();
			propTemp.load(new StringReader(text));
			if (propTemp.size() > 0)
			{
				prop = propTemp;
			}
		} catch (Exception e) {
			logger.log ("Exception readPropertiesFromUrl: "+e.getMessage ());
		}
        
        return prop;
	}
	
	public String readInstalledOfysDotVersion() {
		try {
			// Searches the Ofys folder recursively and returns the file content as read, or null
			// when the file is missing or unreadable. installOfys compares this with equals
			// against the remote version names.
			File file = Util.findFileRecursive(ofysFolder, "ofys.version");
			if (file == null) {
				return null;
			}
			return Util.readFile(file);
		} catch (Exception e) {
			logger.log(Level.INFO, "Failed to read installed ofys.version cause of " + e.getMessage());
			return null;
		}
	}

	public Version getOfysInstalledVersion() throws Exception {
		if (ofysInstalledVersion == null) {
			ofysInstalledVersion = getInstalledVersion(ofysFolder);
		}
		return ofysInstalledVersion;
	}

	/**
	 * Hashes every file under root into a Resource with a relative, slash-separated path. For root
	 * C:\x\Ofys and file C:\x\Ofys\plugins\a.jar the path is "plugins/a.jar"; the +1 skips the
	 * separator. This matches the form used by remote index files, which VersionDiff compares
	 * against.
	 */
	private Version getInstalledVersion(File root) throws Exception {
		List<File> localFiles = Util.listFilesFromDirectoryRecursive(root);
		Version version = new Version();
		version.name = "installed";
		version.root = root;
		version.index = new ArrayList<Resource>();
		for (File file : localFiles) {
			Resource resource = new Resource();
			resource.setPath(file.getAbsolutePath().substring(version.root.getAbsolutePath().length() + 1).replace("\\", "/"));
			resource.setMd5(Util.computeMd5(file));
			resource.setLength(file.length());
			resource.setFile(file);
			version.index.add(resource);
		}
		return version;
	}

	/**
	 * The first call downloads and caches the list; an empty list raises a question popup.
	 */
	public List<Version> getOfysRemoteVersions() throws NoMoreDownloadProdiderException, PopupInformationWithQuestionException {
		if (ofysRemoteVersions == null) {
			ofysRemoteVersions = getRemoteVersions(ofysSiteProvider);
			if (ofysRemoteVersions.isEmpty()) {
				throw new PopupInformationWithQuestionException("Aucune version de ofys n'est disponible");
			}
		}
		return ofysRemoteVersions;
	}

	/**
	 * The validator returns an error text for any non-blank line that is not a comment and has a
	 * character outside letters, digits, dot, underscore and dash, and returns null when all lines
	 * pass. A version whose index cannot be read is logged and left out, so the result may be
	 * shorter than versions.txt.
	 */
	protected List<Version> getRemoteVersions(SiteProvider siteProvider) throws NoMoreDownloadProdiderException {
		MultiSiteResourceDownload download = new MultiSiteResourceDownload(siteProvider.getSites());
		String versionsTextPlain = download.downloadString(new Resource("versions.txt"), new ContentValidator() {
			@Override
			public String validate(String data) {
				for (String line : Util.splitByLine(data)) {
					String name = line.trim();
					if (!Util.isNotBlank(name) || name.startsWith("#")) {
						continue;
					}
					if (!name.matches("[A-Za-z0-9._-]+")) {
						return "ligne invalide dans versions.txt : " + name;
					}
				}
				return null;
			}
		});
		String[] versionNames = Util.splitByLine(versionsTextPlain);
		List<Version> versions = new ArrayList<Version>();
		for (String name : versionNames) {
			if (Util.isNotBlank(name) && !name.startsWith("#")) {
				try {
					versions.add(readVersion(siteProvider, name));
				} catch (Exception e) {
					logger.log(Level.WARNING, "Failed to get version " + name + ". Version will be ignored.");
				}
			}
		}
		logger.log("Retrieved versions : ");
		for (Version version : versions) {
			logger.log(version.name);
		}
		return versions;
	}

	/**
	 * The validator parses index.txt once only to accept or reject the download; the accepted text
	 * is then parsed again to fill the index. Failures are logged and rethrown so
	 * getRemoteVersions can skip this version.
	 */
	protected Version readVersion(SiteProvider siteProvider, String name) throws Exception {
		Version version = new Version();
		try {
			version.name = name;
			version.index = new ArrayList<Resource>();
			MultiSiteResourceDownload download = new MultiSiteResourceDownload(siteProvider.getSites());
			String indexTextPlain = download.downloadString(new Resource(name + "/index.txt"), new ContentValidator() {
				@Override
				public String validate(String data) {
					try {
						parseIndex(data);
						return null;
					} catch (Exception e) {
						return "index.txt invalide : " + e.getMessage();
					}
				}
			});
			version.index.addAll(parseIndex(indexTextPlain));
			return version;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to read index.txt of version " + name);
			throw e;
		}
	}

	// The index lists each resource on three lines: path, md5, length
	private static List<Resource> parseIndex(String indexTextPlain) throws Exception {
		List<Resource> index = new ArrayList<Resource>();
		String[] lines = Util.splitByLine(indexTextPlain);
		// The line count must divide by three: six lines give two resources, while seven lines
		// reject the whole index.
		if (lines.length % 3 != 0) {
			throw new Exception("nombre de lignes (" + lines.length + ") n'est pas un multiple de 3");
		}
		for (int i = 0; i < lines.length; i += 3) {
			Resource e = new Resource();
			e.setPath(lines[i].trim());
			String md5 = lines[i + 1].trim();
			// An md5 must be exactly 32 hex digits. A length that is not a number makes
			// Long.valueOf throw, which also rejects the whole index.
			if (!md5.matches("[0-9a-fA-F]{32}")) {
				throw new Exception("md5 invalide pour " + e.getPath() + " : " + md5);
			}
			e.setMd5(md5);
			e.setLength(Long.valueOf(lines[i + 2].trim()));
			index.add(e);
		}
		return index;
	}

	public Version getLauncherInstalledVersion() throws Exception {
		return getInstalledVersion(getLauncherFolder());
	}

	/**
	 * The launcher copy in the temp folder, which downloadAndRelaunchLauncher fills and relaunches
	 * from.
	 */
	public Version getLauncherTempInstalledVersion() throws Exception {
		return getInstalledVersion(getUpdateFolder());
	}

	/**
	 * The newest launcher is the last entry of its versions.txt; it is cached after the first
	 * successful read.
	 */
	public Version getLauncherRemoteVersion() throws NoMoreDownloadProdiderException, PopupInformationWithQuestionException {
		if (launcherRemoteVersion == null) {
			List<Version> versions = getRemoteVersions(getLauncherSiteProvider());
			if (versions.isEmpty()) {
				throw new PopupInformationWithQuestionException("Aucune version du lanceur n'est disponible");
			}
			launcherRemoteVersion = versions.get(versions.size() - 1);
		}
		return launcherRemoteVersion;
	}

	public void installOfys(SyncProgressMonitor monitor, Version versionToInstall) throws Exception {
		// The diff is taken against the cached installed version before the cache is cleared, so
		// the next getOfysInstalledVersion call hashes the synced folder again.
		VersionDiff diff = new VersionDiff(getOfysInstalledVersion(), versionToInstall);
		ofysInstalledVersion = null;
		VersionSynchronizer synchronizer = new VersionSynchronizer(diff);
		synchronizer.setMonitor(monitor);
		synchronizer.setSiteProvider(ofysSiteProvider);
		synchronizer.sync();
		// Shortcut creation runs on every install or update, and its exceptions propagate to the
		// caller.
		createShortCut();
		getConfigFileManager().tryToFlushAllConfigs();
	}

	public void installLauncher(SyncProgressMonitor monitor) throws Exception {
		Version remote = getLauncherRemoteVersion();
		VersionDiff diff = new VersionDiff(getLauncherInstalledVersion(), remote);
		VersionSynchronizer synchronizer = new VersionSynchronizer(diff);
		synchronizer.setMonitor(monitor);
		synchronizer.setSiteProvider(getLauncherSiteProvider());
		synchronizer.sync();
	}

	public void sync(VersionDiff diff, SiteProvider siteProvider, SyncProgressMonitor monitor) throws Exception {
		VersionSynchronizer synchronizer = new VersionSynchronizer(diff);
		synchronizer.setMonitor(monitor);
		synchronizer.setSiteProvider(siteProvider);
		synchronizer.sync();
	}

	/**
	 * Writes root/ofys.lang only when it is missing or its content differs from the current
	 * language; a differing file is deleted before being rewritten.
	 */
	public void saveLangageFile() {
		File lgFile = new File (getRootFolder(), "ofys.lang");
		boolean mustSave = false;
		if (lgFile.exists()){
			String lg = Util.readFile(lgFile);
			if (! lg.equals(ofysProperties.get(LANG_PROP_KEY))){
				mustSave = true;
				lgFile.delete();
			}
		}
		else
			mustSave = true;
		
		if (mustSave){
			Util.saveToFile(lgFile, (String)ofysProperties.get(LANG_PROP_KEY));
		}
		logger.log ("->Save new choosen langage: "+ofysProperties.get(LANG_PROP_KEY));
	}
	
	
	// Deletes the '.bin' files of the '.medoffice' folder (user home, then USERPROFILE on Windows)
	public void tryToFlushBinFiles() throws PopupInformationException {
		logger.log("-- tryToFlushBinFiles --");
		File medHome = new File(System.getProperty("user.home"));
		medHome = new File(medHome, ".medoffice");
		logger.log("JAVA.HOME DIR TO CHECKED: " + medHome.getAbsolutePath() + " : " + medHome.exists());

		// Falls back to USERPROFILE only on Windows and only when the home candidate does not
		// exist.
		if (!medHome.exists() && Util.isWindows()) {
			medHome = new File(System.getenv().get("USERPROFILE"));
			medHome = new File(medHome, ".medoffice");
			logger.log("Not in java.home, we are in windows: try with: " + medHome.getAbsolutePath() + " : " + medHome.exists());
		}

		if (medHome.exists()) {
			boolean haveBeenDelete = true;
			File toDelete[] = medHome.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name != null && name.endsWith(".bin");
				}
			});
			// Deletion is tried for every matching file even after a failure; a single failure is
			// enough to raise the popup.
			for (File f : toDelete) {
				boolean del = f.delete();
				logger.log("Try to delete " + f.getAbsolutePath() + " : " + del);
				haveBeenDelete = haveBeenDelete && del;
			}
			if (!haveBeenDelete) {
				throw new PopupInformationException(
					"L'installateur n'est pas parvenu à supprimer les fichier '*.bin' du dossier '.medoffice' pour compléter la mise-à-jour.  Il se pourrait que vous rencontriez des problèmes en utilisant Med-Office.  Contactez-nous pour tout problème.\n\nVous pouvez relancer Med-Office.");
			}
		} else {
			logger.log(Level.WARNING, "Dossier '.medoffice' introuvable.");
		}
	}

	public void createShortCut () throws Exception {
		logger.log(Level.INFO, "####################");
		logger.log(Level.INFO, "---->create shortcut");
		logger.log(Level.INFO, "####################");
		// A no-shortcut.flag file in the root folder disables shortcut creation on every platform.
		File avoidShortcutFile = new File(getRootFolder(), "no-shortcut.flag");
		if (avoidShortcutFile.exists())
		{
			logger.log(Level.INFO, "	No shortcut flag found : wont create the shortcut.");
			return;
		}

		if (Util.isWindows())
		{
			// The tripled quotes in the VBScript put literal quotes around the jar path, so the
			// shortcut target stays a single path when it contains spaces. The removal script for
			// an older shortcut is appended at the end.
			String vbs =		   " Dim WSHShell\n"
				+ " Set WSHShell = _\n"
				+ "    WScript.CreateObject(\"WScript.Shell\")\n"
				+ " Dim MyShortcut, MyDesktop, DesktopPath\n"
				+ " ' Read desktop path using WshSpecialFolders object\n"
				+ " DesktopPath = _\n"
				+ "    WSHShell.SpecialFolders(\"Desktop\")\n "
				+ "' Create a shortcut object on the desktop\n"
				+ " Set MyShortcut = _\n"
				+ "    WSHShell.CreateShortcut( _\n"
				+ "    DesktopPath & \"\\"+getShortcutName()+".lnk\")\n"
				+" ' Set shortcut object properties and save it\n"
				+" MyShortcut.TargetPath = _\n"
				+"    WSHShell.ExpandEnvironmentStrings( _\n"
				+"    \"\"\""+getLauncherFolder ().getAbsolutePath ()+"\\"+JAR_NAME+"\"\"\")\n"
				+" MyShortcut.WorkingDirectory = _\n"
				+"    WSHShell.ExpandEnvironmentStrings( _\n"
				+"    \""+ofysFolder.getAbsolutePath ()+"\")\n"
				+" MyShortcut.WindowStyle = 4\n"
				+" MyShortcut.IconLocation = _\n"
				+"    WSHShell.ExpandEnvironmentStrings( _\n"
				+"    \""+ofysFolder.getAbsolutePath ()+"\\appIcon.ico\")\n"
				+" MyShortcut.Save\n"
				+ vbsRetraitAncienRaccourci();
		
			// The script is written into the install folder and marked for deletion at JVM exit,
			// after wscript has finished.
			File f = new File (installFolder, "shortcut.vbs");
			Util.saveToFile(f, vbs);
			logger.log(Level.INFO, "---->createShortCut Windows");
			try{
				String cmd = "wscript \""+f.getAbsolutePath()+"\"";
				
				logger.log ("CMD :"+cmd);
				Process proc = Runtime.getRuntime().exec(cmd);
				proc.
				waitFor ();
				f.deleteOnExit ();
			}
			catch(Exception e){
				// A failure to run the script is only logged, so installOfys carries on without a
				// shortcut.
				logger.log(Level.SEVERE, e);
			}
		} else {
			logger.log(Level.INFO, "---->createShortCut Mac");
			// The zip is optional; without it ofys.app must already be in the root folder or the
			// check below throws.
			File fAppZip = new File(ofysFolder, "ofysApp.zip");
			if (fAppZip.exists())
				Unzip.unzip(fAppZip, getRootFolder());
			
			File fApp = new File(getRootFolder(), "ofys.app");
			File desktopFile = new File(System.getProperty("user.home", ""), "Desktop");
			
			logger.log(Level.INFO, "From " +fApp+ " to " +desktopFile);
			if (! fApp.exists() || ! desktopFile.exists())
			{
				logger.log(Level.SEVERE, "Impossible de décompresser "+fAppZip.getAbsolutePath ()+":"+fAppZip.exists()+"/"+fApp.exists()+"/"+desktopFile.exists());
				throw new Exception("Impossible de décompresser "+fAppZip.getAbsolutePath ()+".");
			}
			try
			{
				logger.log(Level.INFO, "COPY");
				 File fDesktopApp = new File(desktopFile, getShortcutName()+".app");
					Util.copyDirectory(fApp, fDesktopApp);
					logger.log(Level.INFO, "AJUST RIGHTS");

					// Two chmod commands: the first targets the copy in the root folder and the
					// second the desktop copy; each waits for its process before going on.
					String[] cmd = new String[4];
					cmd[0] = "chmod";
					cmd[1] = "-R";
					cmd[2] = "777";
					String[] cmd2 = new String[4];
					cmd2[0]="chmod";
					cmd2[1]="-R";
					cmd2[2]="777";
					cmd[3] = fApp.getAbsolutePath ();
					cmd2[3]= fDesktopApp.getAbsolutePath ();

					logger.log(Level.INFO, "CMD1 :"+getStringOfTableCmd (cmd));
					Process proc = Runtime.getRuntime().exec(cmd);
					proc.waitFor ();
					logger.log(Level.INFO, "CMD2 :"+getStringOfTableCmd (cmd2));
					Process proc2 = Runtime.getRuntime().exec(cmd2);
					proc2.waitFor ();

					// The placeholder in the app's launch script is replaced with the absolute
					// path of the launcher jar under the root folder.
					File olPathFile = new File(fDesktopApp, "Contents/Resources/script");
					if (olPathFile.exists())
					{
						String contains = Util.readFile(olPathFile);
						contains = contains.replace("PATH_OFYS_LAUNCHER", getRootFolder().getAbsolutePath() + "/" + JAR_NAME_EXT);
						Util.saveToFile(olPathFile, contains);
					}

					supprimerAncienneAppBureau(desktopFile);

					// Archives made on macOS often carry a __MACOSX metadata folder; it is made
					// writable and then removed from the root folder.
					File macosxFolder = new File(getRootFolder(), "__MACOSX");
					if (macosxFolder.exists())
					{
						String[] cmd3 = new String[4];
						cmd3[0] = "chmod";
						cmd3[1] = "-R";
						cmd3[2] = "777";
						cmd3[3] = macosxFolder.getAbsolutePath();
						logger.log(Level.INFO, "CMD3 :" + getStringOfTableCmd(cmd3));
						Process proc3 = Runtime.getRuntime().exec(cmd3);
						proc3.waitFor();

						Util.deleteDirectory(macosxFolder);
					}

					logger.log(Level.INFO, "DELETE");
					// The unpacked app in the root folder is removed once the desktop copy is
					// ready.
					Util.deleteFile(fApp);
					
			}catch (Exception e2)
			{
				// Failures after the existence check are logged at INFO and not thrown.
				logger.log(Level.INFO, e2);
			}
		}
	}

	protected static String getStringOfTableCmd(String[] t)
	{
		// Each element gets a leading space, so {"a","b"} gives " a b".
		String s = "";
		for (String ss : t)
			s+=" "+ss;
		return s;
	}


	// The first reachable relay file wins; its properties override the local ones only when active=true
	protected void initGeneralConfigWithDistantURL() throws Exception{
		logger.log("---- Init ofys launch config with distanct URL----");
		

		String relais = ofysProperties.getProperty("relais");
		logger.log("*** relais = "+relais);
		if (Util.isNotBlank(relais))
		{
			// Each entry must be a valid URL, or new URL throws and aborts finishInit. For
			// "u1;u2", the first URL that returns properties ends the loop. When its active value
			// is not "true", nothing is overridden and u2 is never tried.
			String[] rels = relais.split (";");
			for (String r : rels){
				URL url = new URL(r);
				Properties props = readPropertiesFromUrl (url);
				if (props!=null)
				{
					logger.log("Relais file found to "+url);
					String isActive = props.getProperty("active");
					logger.log("  *isActive?"+isActive);
					if ("true".equalsIgnoreCase (isActive)){
						// Any key can be overridden, including the download site lists that
						// initProvider reads next.
						ofysProperties.putAll(props);
						logger.log(Level.WARNING, "Server is down or Relais config simply activated to launch ofys at :"+url);
						logger.log("  Properties overridden:");
						for (Entry<Object, Object> entry : props.entrySet())
				        	logger.log("    -"+entry.getKey()+"\t:\t"+entry.getValue());
					}
					break;
				}
				else
				{
					logger.log("Relais file NOT found ("+url+")");
				}
			}
		}
		logger.log("FINAL RESULT: ");
		for (Entry<Object, Object> entry : ofysProperties.entrySet())
        	logger.log("  -"+entry.getKey()+"\t:\t"+entry.getValue());
	}
	
	public String getInstallFolderName() {
		return installFolderName;
	}

	public void setInstallFolderName(String installFolderName) {
		this.installFolderName = installFolderName;
	}
	
	/**
	 * Maps a few known install folder names to display names; any other name is used as is.
	 */
	public String getShortcutName()
	{
		String type = getInstallFolderName();
		if ("ofys".equals(type)) return "alys";
		if ("ofys2".equals(type)) return "alys 2";
		if ("ofystest".equals(type)) return "alys test";
		if ("ofystest2".equals(type)) return "alys test 2";
		if ("ofys_transfert".equals(type)) return "alys transfert";
		return type;
	}

	/**
	 * True when the display name differs from the folder name, ignoring case. "ofys2" maps to a
	 * different name and gives true, an unmapped name gives false, and null gives false.
	 */
	private boolean raccourciRenomme()
	{
		String type = getInstallFolderName();
		return type != null && !type.equalsIgnoreCase(getShortcutName());
	}

	/**
	 * Adds VBScript that removes a desktop link named after the install folder, but only when its
	 * target contains the jar name. InStr compare mode 1 makes that check case-insensitive, and On
	 * Error Resume Next lets the script go on if the removal fails.
	 */
	private String vbsRetraitAncienRaccourci()
	{
		if (!raccourciRenomme())
			return "";
		return " On Error Resume Next\n"
			+ " Dim Fso, AncienChemin, Ancien\n"
			+ " Set Fso = CreateObject(\"Scripting.FileSystemObject\")\n"
			+ " AncienChemin = DesktopPath & \"\\" + getInstallFolderName() + ".lnk\"\n"
			+ " If Fso.FileExists(AncienChemin) Then\n"
			+ "   Set Ancien = WSHShell.CreateShortcut(AncienChemin)\n"
			+ "   If InStr(1, Ancien.TargetPath, \"" + JAR_NAME + "\", 1) > 0 "
			+ "Then Fso.DeleteFile AncienChemin, True\n"
			+ " End If\n";
	}

	/**
	 * The macOS counterpart: deletes Desktop/<install folder name>.app only when it is a directory
	 * whose script mentions the launcher jar. A failure is logged and does not stop the shortcut.
	 */
	private void supprimerAncienneAppBureau(File desktopFile)
	{
		if (!raccourciRenomme())
			return;
		File ancienne = new File(desktopFile, getInstallFolderName() + ".app");
		File script = new File(ancienne, "Contents/Resources/script");
		try
		{
			if (ancienne.isDirectory() && script.isFile()
					&& Util.readFile(script).contains("OfysLauncher.jar"))
			{
				logger.log(Level.INFO, "Retrait de l'ancienne app du bureau " + ancienne);
				Util.deleteDirectory(ancienne);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Ancienne app du bureau non retiree : " + ancienne, e);
		}
	}

	public File getUpdateFolder() {
		return updateFolder;
	}

	public void setUpdateFolder(File updateFolder) {
		this.updateFolder = updateFolder;
	}

	public File getOldUpdateFolder() {
		return oldUpdateFolder;
	}

	public void setOldUpdateFolder(File oldUpdateFolder) {
		this.oldUpdateFolder = oldUpdateFolder;
	}

	public File getLauncherFolder() {
		return launcherFolder;
	}

	public void setLauncherFolder(File launcherFolder) {
		this.launcherFolder = launcherFolder;
	}

	public File getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(File rootFolder) {
		this.rootFolder = rootFolder;
	}

	public ConfigFileManager getConfigFileManager() {
		return configFileManager;
	}

	public void setConfigFileManager(ConfigFileManager configFileManager) {
		this.configFileManager = configFileManager;
	}

	public boolean isUpdateOfysCommand() {
		return updateOfysCommand;
	}
	public SiteProvider getLauncherSiteProvider() {
		return launcherSiteProvider;
	}

	public void setLauncherSiteProvider(SiteProvider launcherSiteProvider) {
		this.launcherSiteProvider = launcherSiteProvider;
	}
	
	
	

	





	/**
	 * Removes the temp and update folders; a failed delete is only logged as a warning.
	 */
	protected static void cleanUpdateFolder() throws Exception{
		File f = config.getUpdateFolder();
		if (f.exists()){
			if (!Util.deleteDirectory(f))
				logger.log(Level.WARNING, "Unable to remove temporary launcher in "+f.getAbsolutePath ());
		}
		f = config.getOldUpdateFolder();
		if (f.exists()){
			if (!Util.deleteDirectory(f))
				logger.log(Level.WARNING, "Unable to remove temporary launcher in "+f.getAbsolutePath ());
		}
		
	}




	

	// Copies the running jar (from the class path) over the installed launcher jar
	protected static void updateLauncher() throws Exception{
		// With java -jar the class path is the running jar alone, so this names the jar that gets
		// copied over the installed one.
		String sPath = System.getProperty("java.class.path");
		File oFile = new File(sPath);
		File dFile = new File (config.getLauncherFolder(), JAR_NAME);
		// The target gets one more attempt after 3000 ms; a second failure, or a missing source
		// jar, ends the update with a popup.
		if ( (dFile.exists() && !dFile.delete())  || ( !oFile.exists() ) ){
			logger.log(Level.WARNING, "Failed to delete at first attemp "+dFile.getAbsolutePath ()+" ("+dFile.exists ()+") or does not exist ("+oFile.exists ()+") "+oFile.getAbsolutePath ());
			Thread.sleep (3000L);
			if ( (dFile.exists() && !dFile.delete())  || ( !oFile.exists() ) ){
				logger.log(Level.SEVERE, "Failed to delete "+dFile.getAbsolutePath ()+" ("+dFile.exists ()+") or does not exist ("+oFile.exists ()+") "+oFile.getAbsolutePath ());
				throw new PopupInformationException("Impossible de mettre à jour le Lanceur alys.");
			}
		}
		// The running copy is removed when this JVM exits.
		oFile.deleteOnExit ();
		
		
		if (!Util.copyFile(oFile, dFile)){
			logger.log(Level.SEVERE, "Failed to copy "+oFile.getAbsolutePath ()+" to "+dFile.getAbsolutePath ());
			throw new PopupInformationException("Impossible de mettre à jour le Lanceur alys.");
		}
		
		// The existence check stands apart from the copy result, so a reported success that left
		// no file still fails.
		if (dFile.exists ()){
			logger.log(dFile.getAbsolutePath ()+" is now existing!");
		} else {
			logger.log(Level.SEVERE, "Failed to copy somehow "+oFile.getAbsolutePath ()+" to "+dFile.getAbsolutePath ());
			throw new PopupInformationException("Impossible de mettre à jour le Lanceur alys.");
		}
	}
	
	
	
	
	/**
	 * The launcher counts as valid only when its jar exists and matches the newest remote version.
	 * Otherwise the jar is deleted and reinstalled. If the delete fails,
	 * downloadAndRelaunchLauncher runs instead, and since it always ends by throwing,
	 * installLauncher is not reached on that path.
	 */
	protected static void checkLauncher() throws Exception{
		boolean isOki = false;
		boolean hasCheckValid = false;
		File launcher = new File (config.getLauncherFolder (), Config.JAR_NAME);
		logger.log("--> Check if launcher is valid ("+launcher.getAbsolutePath ()+")");
		if (launcher.exists ()){
			hasCheckValid = true;
			if (isLauncherValid ())
				isOki = true;
		}
		
		logger.log("launcher is oki? "+isOki);
		logger.log("launcher is checked? "+hasCheckValid);

		
		if (!isOki) {
			if (!hasCheckValid)
				isLauncherValid ();
			if (launcher.exists ())
				if (!launcher.delete()){
					downloadAndRelaunchLauncher ();
					
				}
			installLauncher ();
			
		}
	}
	

	/**
	 * A one-element array lets the Runnables run on the Swing thread store the dialog where the
	 * calling thread can read it after invokeAndWait.
	 */
	protected final static DownloadProgressDialog[] monitor = new DownloadProgressDialog[1];
	
	
	/**
	 * Splash sizes: with a shadow the frame is 420+2*(32+18)=520 by 219+2*(32+18)=319 pixels;
	 * without translucency it is 484 by 283.
	 */
	private static final int LOGO_WIDTH = 420;
	private static final int LOGO_HEIGHT = 219;
	private static final int SPLASH_PADDING = 32;
	private static final int SPLASH_SHADOW = 18;
	private static final int SPLASH_RADIUS = 28;
	/**
	 * The logo stays on screen at least this long after it has fully loaded.
	 */
	protected static final long LOGO_HOLD_MS = 500;
	protected static final long FRAME_MIN_DISPLAY_MS = 3000;
	protected static final long FRAME_MAX_DISPLAY_MS = 6000;
	protected static long frameShownAt;
	/**
	 * Volatile because imageUpdate writes it on the image loading thread while closeFrame polls it
	 * on another. Zero means not loaded yet, -1 means there is no logo, and any other value is the
	 * load time.
	 */
	protected static volatile long logoCompleteAt;
	/**
	 * Builds a Java command that starts the Equinox launcher on the installed files and starts it
	 * as a separate process without waiting for it.
	 */
	public static void launchOfys() throws Exception{
		
		config.saveLangageFile();
		File ofysDir = config.getRootFolder();
		logger.log("Lancement d'Ofys");
		
		String options = "";
		String javaExe = "java.exe";
		String binFolder = "";
		String[] searchJavaFolder= null;
		if (Util.isWindows()){
			options+= "-Xms256m -Xmx896m";
			searchJavaFolder = new String[]{	"C:/Program Files/Zulu", "C:/Program Files/Java", "C:/Program Files (x86)/Java" };
			binFolder = "/bin/";

		}
		else if (Util.isMac()){
			options+= " -XstartOnFirstThread -Xms256m -Xmx896m -XX:MaxPermSize=256m -Xdock:icon=\""+ofysDir+"/Ofys/appIcon.icns\" -Dorg.eclipse.swt.internal.carbon.smallFonts";
			searchJavaFolder = new String[]{	"/Library/Java/JavaVirtualMachines" };
			binFolder = "/Contents/Home/bin/";
			javaExe = "java";
		}
		
		// On a system that is neither Windows nor macOS, nothing is launched and the method
		// returns quietly.
		if (searchJavaFolder == null)
		{
			logger.log(Level.SEVERE,"----- > searchJavaFolder is null (is not windows nor mac!) < ---------");
			return;
		}
		
		// Pick the most recently modified Java 8 installation found
		boolean foundIt = false;
		// Candidate folders are sorted by most recent modification first. The first name
		// containing "zulu-8" or "1.8.0" whose java binary exists wins, for example "C:/Program
		// Files/Zulu/zulu-8/bin/java.exe". When none is found, javaExe stays the bare executable
		// name and the system path decides.
		for (String jf : searchJavaFolder){
			logger.log(Level.INFO,"Looking for Java in: "+jf);
			File file = new File(jf);
			if (file.isDirectory())
			{
				File[] arrFiles = file.listFiles();
				List<File> lstFiles = new ArrayList<File>();
				lstFiles.addAll(Arrays.asList(arrFiles));
				lstFiles.sort(new Comparator<File>()
				{
					
					@Override
					public int compare(File o1, File o2) {

						if (o1.lastModified() > o2.lastModified()) {
					        return -1;
					    } else if (o1.lastModified() < o2.lastModified()) {
					        return +1;
					    } else {
					        return 0;
					    }
					}
				});

				for (File ff : lstFiles){
					String f = ff.getName();
					logger.log(Level.INFO,"Java found:"+f);
					if (f.indexOf("zulu-8")>-1||f.indexOf("1.8.0")>-1)
					{
						String candidate = jf + "/" + f + binFolder + javaExe;
						if (new File(candidate).exists())
						{
							foundIt = true;
							javaExe = candidate;
							logger.log(Level.INFO,"Java selected: "+javaExe);
							// The chosen path is quoted so spaces in it survive in the single
							// command string.
							javaExe = "\""+javaExe+"\"";
							break;
						}
					}
				}
			}
			if (foundIt) break;
		}



		// Equinox framework settings are added to ofysProperties so they go out with the other -D
		// options.
		Map<String, String> env = new HashMap<>();

		env.put("osgi.bundles", "javax.annotation@1:start,javax.annotation-api@1:start,org.eclipse.equinox.ds@1:start,org.eclipse.osgi.services@1:start,org.eclipse.osgi.util@1:start,org.apache.felix.scr@1:start,javax.ws.rs.jsr311-api@-1:start,com.sun.jersey.core@1:start,com.sun.jersey.client@1:start,com.sun.jersey.contribs.jersey-apache-client4@1:start,org.eclipse.equinox.common@2:start,org.eclipse.osgi@-1:start,org.eclipse.update.configurator@3:start,org.eclipse.core.runtime@start");
		env.put("osgi.clean", "true");
		// The configuration file name from ConfigFileManager is appended directly to the root
		// path.
		env.put("osgi.configuration.area", ofysDir + config.getConfigFileManager().configFileName);
		
		env.put("osgi.instance.area", ofysDir+ "/instance");
		env.put("osgi.sharedConfiguration.area",  ofysDir+ "/shared");
		env.put("osgi.user.area",  ofysDir + "/user");
		env.put("eclipse.ee.install.verify",  "true");
		env.put("eclipse.product",  "ca.ralvivio.ofys.ui.intro.product");
		env.put("osgi.splashPath",  "platform:/base/plugins/ca.ralvivio.ofys.ui.intro");

		
		
	    
	    config.getOfysProperties().putAll(env);
		
		List<String> classpath = new ArrayList<String>();
		
		
		// The Equinox launcher jar is found under the root folder by name prefix and is the only
		// class path entry.
		String launcherJar = Util.findFileNoVersionRecursive2(ofysDir, "org.eclipse.equinox.launcher_");
		classpath.add (launcherJar);
		
		
	    StringBuilder commandBuilder = new StringBuilder(1000);
	    commandBuilder.append(javaExe);
	    
	    commandBuilder.append(" ").append (options);
	    // Each property becomes one option, for example -Dosgi.clean="true".
	    for (Entry<Object, Object> e : config.getOfysProperties().entrySet()) {
	        commandBuilder.append(" -D").append(e.getKey()).append("=\"").append(e.getValue()).append("\"");
	    }
	    
	    commandBuilder.append(" -classpath \"");
	    for (String cp : classpath){
        	commandBuilder.append(cp).append (";");
        }
	    
	    // The class path list always has exactly one entry here, so the removed character is its
	    // trailing ';'.
	    commandBuilder.deleteCharAt(commandBuilder.length()-1);
	    commandBuilder.append("\" ");
	    
	    
	    String launcherClass = "org.eclipse.equinox.launcher.Main";
	    commandBuilder.append(" ").append(launcherClass) .append(" ");
	    
	    
	    
	
	    // The root folder path is passed as the application name, persisted state is turned off,
	    // and a splash is requested only on Windows.
	    commandBuilder.append(" -name "+ofysDir + " -persistState false -clearPersistedState");
	    if (Util.isWindows())
	    	commandBuilder.append(" -showsplash");
	    else if (Util.isMac())
	    {
	    	commandBuilder.append(" -nosplash");
	    }
	    String command = commandBuilder.toString();
	    logger.log(Level.INFO,"----- > LAUNCH OFYS WITH < ---------");
	    logger.log(Level.INFO,"applicationDir="+ofysDir.getAbsolutePath());
	    logger.log(Level.INFO,"command="+command);
	    
	    // On macOS the command runs through a temporary shell script that first changes into the
	    // root folder, so the shell applies the quoting in the command.
	    if (Util.isMac()){
	    	
	    	// With the -build-bat command, the exact command is also saved in the root folder as a
	    	// script named after the install folder.
	    	if (haveCommand ("-build-bat")){
				File bat = new File (ofysDir, "/"+config.getInstallFolderName ()+".sh");
				Util.saveToFile (bat, command);
			}
	    	
	    	File file = File.createTempFile("launch", "sh");
	        
	        String script = "cd \"" + ofysDir.getAbsolutePath() + "\"\n" + command + "\n";
	        
	        Util.saveToFile(file, script);
	        file.setExecutable(true);
	        file.deleteOnExit();
	        
	        Runtime.getRuntime().exec(new String[]{"/bin/sh", file.getAbsolutePath()});
	    }
	    else {
	    	if (haveCommand ("-build-bat")){
				File bat = new File (ofysDir, "/"+config.getInstallFolderName ()+".bat");
				Util.saveToFile (bat, command);
			}
	    	
	    // On Windows the command string is run with the root folder as working directory and the
	    // launcher's environment.
	    Runtime.getRuntime().exec(command, null, ofysDir);
	    }
	    logger.log(Level.INFO,"----- > LAUNCH OFYS WITH FIN < ---------");
		
	}
	

	public static void installOfys() throws Exception {
		
		// Whether an install already exists is read before the download starts; it only decides
		// the dialog title.
		final boolean isInstall = config.isOfysInstallThere(config.getInstallFolder ());
		
		checkAndFlagDownloading();
		
		// invokeAndWait makes sure the dialog is built and stored in monitor[0] before the
		// download uses it.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				DownloadProgressDialog d = new DownloadProgressDialog();
				if (!isInstall)
					d.setDialogTitleInstall();
				monitor[0] = d;
				d.getDialog().setLocationRelativeTo(null);
				d.getDialog().setAlwaysOnTop(true);
				d.getDialog ().setVisible(true);
				
			}
		});
		Exception ex = null;

		try {
			List<Version> versions = config.getOfysRemoteVersions();
			Version version = null;
			if (config.isUpdateOfysCommand()) {
				// The update command always takes the last version listed in versions.txt.
				version = versions.get(versions.size() - 1);
			} else {
				// Keep the installed version when it is still offered, otherwise take the latest
				String installedVersionName = config.readInstalledOfysDotVersion();
				if (installedVersionName != null) {
					for (Version version2 : versions) {
						if (installedVersionName.equals(version2.name)) {
							version = version2;
							break;
						}
					}
				}
				if (version == null) {
					version = versions.get(versions.size() - 1);
				}
			}

			config.installOfys(monitor[0], version);
		} catch (Exception e) {
			ex = e;
		} finally {
			// The dialog is disposed on the Swing thread whether or not the install failed; a
			// failure is rethrown only after that.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					monitor[0].getDialog ().dispose ();
				}
			});
		}
		if (ex != null)
			throw ex;
	}

	// A flag written less than two minutes ago means another launcher instance is installing
	public static void checkAndFlagDownloading() throws Exception {

		// The flag holds a millisecond timestamp. One written 90 s ago gives 90000 < 120000 and
		// raises the popup; an older one is overwritten. Non-numeric content makes parseLong
		// throw. The flag is removed when this JVM exits.
		File flagFile = new File(config.getRootFolder(), "installFlag.ofys");
		if (flagFile.exists())
		{
			String contain = Util.readFile(flagFile);
			long flagTime = Long.parseLong(contain);
			long diff = System.currentTimeMillis() - flagTime;
			if (diff < 120000)
			{
				logger.log(Level.SEVERE, "Try to launch twice the install!");
				throw new PopupInformationException ("Une autre instance du lanceur est déjà en train d'installer ou de mettre à jour alys.");
			}
			else {
				Util.saveToFile(flagFile, System.currentTimeMillis() + "");
				flagFile.deleteOnExit ();
			}
		}
		else
		{
			Util.saveToFile(flagFile, System.currentTimeMillis() + "");
			flagFile.deleteOnExit ();
		}
	}

	
	/**
	 * Same dialog pattern as installOfys, syncing the launcher folder to the newest remote
	 * launcher version.
	 */
	public static void installLauncher() throws Exception{
		logger.log ("-->Install launcher");
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				DownloadProgressDialog d = new DownloadProgressDialog();
				d.setDialogTitleInstall();
				monitor[0] = d;
				d.getDialog().setLocationRelativeTo(null);
				d.getDialog().setAlwaysOnTop(true);
				d.getDialog ().setVisible(true);
			}
		});
		Exception ex = null;
		
		try {
			config.installLauncher(monitor[0]);
		} catch (Exception e) {
			ex = e;
		}
		finally{
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					monitor[0].getDialog ().dispose ();
				}
			});
		}
		if (ex!=null) throw ex;
	}
	
	// Downloads the launcher into the temp folder and restarts from there so it can replace the installed jar
	public static void downloadAndRelaunchLauncher() throws Exception {
		
		logger.log ("-- Will relauncher from somewhere else to be able to install launcher.");
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				DownloadProgressDialog d = new DownloadProgressDialog();
				monitor[0] = d;
				d.getDialog().setLocationRelativeTo(null);
				d.getDialog().setAlwaysOnTop(true);
				d.getDialog ().setVisible(true);
			}
		});
		Exception ex  = null;
		try {
			
			Version local = config.getLauncherInstalledVersion();
			Version localTemp = config.getLauncherTempInstalledVersion();
			Version remote = config.getLauncherRemoteVersion();
			VersionDiff diff = new VersionDiff(local, remote);
			// When the installed launcher already matches the remote version, there is nothing to
			// relaunch for, so the update stops quietly.
			if (diff.noDiff()) {
				throw new QuietException ("We are in process to download launcher for update and there is no file in launcherDiff.. Something gone wrong!");
			}
			
			logger.log ("Will relaunch from "+localTemp.root.getAbsolutePath ());
			// A second diff from the temp folder to the remote version, set to delete and download
			// everything, gives the temp folder a full fresh copy.
			diff = new VersionDiff(localTemp, remote);
			diff.setDeleteAllDownloadAll();
			config.sync(diff, config.getLauncherSiteProvider(), monitor[0]);
			
			File jar = Util.findFileRecursive(localTemp.root, Config.JAR_NAME);
			if (jar== null) {
				throw new QuietException ("Unable to find "+Config.JAR_NAME+" file in root "+localTemp.root);
			}
			
			// The copy is started from its own folder with -wait and -update-launcher, and
			// NotToSendException is then thrown on every path so this process stops here.
			String cmd = "java -jar "+jar.getName()+" -wait -update-launcher";
			
			Runtime.getRuntime().exec(cmd, null, jar.getParentFile());
			throw new NotToSendException ("Relaunching to update...");
			
		} catch (Exception e) {
			ex = e;
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					monitor[0].getDialog ().dispose ();
				}
			});
			// The exception is rethrown inside finally, after the dialog is gone; this method
			// never returns normally.
			if (ex!=null) throw ex;
		}
	}
	
	
	
	
	protected static boolean isInstallValid() throws Exception{
		return isInstallValid(false);
	}
	
	/**
	 * With the update command, only the last remote version counts. Otherwise the install is valid
	 * when it matches any listed version exactly. With throwErrorOnFalse, the popup lists the
	 * differences from the first diff, which is the first listed version in that mode.
	 */
	protected static boolean isInstallValid(boolean throwErrorOnFalse) throws Exception{
		List<Version> versions = null;
		try {
			Version installedVersion = config.getOfysInstalledVersion();
			versions = config.getOfysRemoteVersions();
			
			List<VersionDiff> diffs = new ArrayList<>();
			boolean valid = false;
			if (config.isUpdateOfysCommand()) {
				Version version = versions.get(versions.size() - 1);
				VersionDiff diff = new VersionDiff(installedVersion, version);
				diffs.add(diff);
				valid = diff.noDiff();
				if (valid) {
					logger.log("installed version found valid with " + version);
				} else {
					logger.log("installed version diff with " + diff);
				}
			} else {
				Iterator<Version> iterator = versions.iterator();
				while (!valid && iterator.hasNext()) {
					Version version = iterator.next();
					VersionDiff diff = new VersionDiff(installedVersion, version);
					diffs.add(diff);
					if (diff.noDiff()) {
						valid = true;
						logger.log("installed version found valid with " + version);
					} else {
						logger.log("installed version diff with " + diff);
					}
				}
			}
			
			if (valid)
				return true;
			else {
				if (throwErrorOnFalse)
				{
					VersionDiff versionComparator = diffs.get(0);
					String files = "L'installation ou la mise-à-jour d'alys a échoué.\n\nÀ supprimer ("+versionComparator.toDelete.size ()+":\n";
					for (Resource f : versionComparator.toDelete)
						files+="\t"+(f.getPath()==null?"":f.getPath())+"\n";
					files += "À mettre à télécharger ("+versionComparator.toDownload.size ()+"):\n";
					for (Resource f : versionComparator.toDownload)
						files+="\t"+(f.getPath()==null?"":f.getPath())+"\n";
					
					logger.log(Level.SEVERE, "Installation is still not valid after update/install ofys.\n"+files);
					throw new PopupInformationException (files);
				}
				return false;
			}
		} catch (NoMoreDownloadProdiderException e) {
			// showOptionDialog returns the index of the chosen option, so only "Oui" (index 0)
			// continues; "Non" or a closed dialog (-1) rethrows the exception.
			boolean mustContinue =  JOptionPane.showOptionDialog(null, "Il est impossible de valider votre installation d'alys.  Il se pourrait que vous ne soyez pas à jour et que vous ayez rencontriez des erreurs.\nDésirez vous quand même lancer votre application?", "Problème de connectivité", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{"Oui", "Non"}, "Non") ==0;
			if (mustContinue)
				return true;
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Compares the installed launcher with the newest remote one. When no download site answers,
	 * the launcher is treated as valid and true is returned.
	 */
	protected static boolean isLauncherValid() throws Exception {
		
		try {
			Version local = config.getLauncherInstalledVersion();
			Version remote = config.getLauncherRemoteVersion();
			VersionDiff diff = new VersionDiff(local, remote);
			logger.log ("Diff is : "+diff);
			return diff.noDiff();
		} catch (NoMoreDownloadProdiderException e) {
			
			boolean mustContinue = true;
			if (mustContinue)
				return true;
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * True only when the command was given on the command line.
	 */
	protected static boolean haveCommand(String command){
		return (config.getCommand (command) != null);
	}
	
	/**
	 * Runs the command only when it was given on the command line; otherwise nothing happens.
	 */
	protected static void findCommandAndExcute(String command) throws Exception{
		AbstractCommand c = config.getCommand (command);
		if (c != null) {
			logger.log ("Execute command '"+c+"'");
			c.execute ( config );
		}
	}
	

	/**
	 * Shows an undecorated splash centred on the screen. The background is fully transparent only
	 * when per-pixel translucency is supported, so the drawn shadow and rounded corners show. Any
	 * exception while loading the logo leaves it null, and the card is then drawn without it.
	 */
	protected static void startFrame(){
		frame = new JFrame ("Démarrage d'alys...");
		
		frame.setUndecorated(true);
		ImageIcon icon2 = null;
        try
        {
        	icon2 = new ImageIcon(ClassLoader.getSystemResource("ca/ralvivio/launcher3/ressources/logo.gif"));
        }
        catch (Exception e){}
        
        final boolean translucent = isTranslucencySupported();
		final int shadow = translucent ? SPLASH_SHADOW : 0;
        
        final ImageIcon icon = icon2;
        JPanel panel = new JPanel()
        	{
				protected static final long serialVersionUID = 1L;

				@Override protected void paintComponent(Graphics g)
				{
					super.paintComponent(g);
					paintSplash((Graphics2D) g, icon == null ? null : icon.getImage(), this, getWidth(), getHeight(), shadow);
				}
				// Remembers when the logo has been fully loaded
				@Override public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
				{
					// Only the first complete-image notification is recorded, and only while no
					// time has been set.
					if ((infoflags & ImageObserver.ALLBITS) != 0 && logoCompleteAt == 0)
						logoCompleteAt = System.currentTimeMillis();
					return super.imageUpdate(img, infoflags, x, y, w, h);
				}
        	};

        panel.setOpaque(false);
        frame.setContentPane(panel);
        if (translucent)
        	frame.setBackground(new Color(0, 0, 0, 0));
        
        Dimension sDm = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dDm = new Dimension(LOGO_WIDTH + (2 * (SPLASH_PADDING + shadow)),
        								LOGO_HEIGHT + (2 * (SPLASH_PADDING + shadow)));
		// Centering example: a 1920x1080 screen and a 520x319 frame give x = 960 - 260 = 700 and y
		// = 540 - 159 = 381.
		int x = (sDm.width/2) - (dDm.width/2);
		int y = (sDm.height/2) - (dDm.height/2);
		
		frame.setBounds(x, y, dDm.width, dDm.height);
		// An icon loads its image before it returns, and then the observer is never told: a
		// loaded logo counts as complete from now.
		logoCompleteAt = icon == null ? -1 : icon.getImageLoadStatus() == MediaTracker.COMPLETE ? System.currentTimeMillis() : 0;
		frame.setVisible(true);
		frameShownAt = System.currentTimeMillis();
	}

	/**
	 * Draws shadow rings from the outermost inwards, each with alpha 60/shadow (3 when the shadow
	 * is 18) and shifted down 4 pixels, then a white rounded card with a grey border and the logo
	 * centred on it. For width 520, the card is 484 wide and the logo starts at x = 18 + (484 -
	 * 420) / 2 = 50. With shadow 0, no rings are drawn and the card is square-cornered and fills
	 * the panel.
	 */
	public static void paintSplash(Graphics2D g, Image logo, ImageObserver observer, int width, int height, int shadow)
	{
		// Drawing on a copy keeps the hint and colour changes out of the caller's Graphics; the
		// copy is disposed in finally.
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int cardWidth = width - (2 * shadow);
			int cardHeight = height - (2 * shadow);
			int radius = shadow > 0 ? SPLASH_RADIUS : 0;
			for (int i = shadow; i > 0; i--)
			{
				g2.setColor(new Color(0, 0, 0, 60 / shadow));
				g2.fillRoundRect(shadow - i, shadow - i + 4, cardWidth + (2 * i), cardHeight + (2 * i), radius + (2 * i), radius + (2 * i));
			}
			g2.setColor(Color.WHITE);
			g2.fillRoundRect(shadow, shadow, cardWidth, cardHeight, radius, radius);
			g2.setColor(new Color(227, 232, 238));
			g2.drawRoundRect(shadow, shadow, cardWidth - 1, cardHeight - 1, radius, radius);
			if (logo != null)
				g2.drawImage(logo, shadow + ((cardWidth - LOGO_WIDTH) / 2), shadow + ((cardHeight - LOGO_HEIGHT) / 2), observer);
		}
		finally
		{
			g2.dispose();
		}
	}

	private static boolean isTranslucencySupported()
	{
		try
		{
			// Any exception, such as a headless environment, is treated as no translucency
			// support.
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	// Keeps the splash between the minimum and maximum display times, and long enough to show the loaded logo
	protected static void closeFrame(){
		if (frame == null)
			return;
		try
		{
			// Polls every 50 ms. A logo completing 2.8 s after show closes the frame at about 3.3
			// s, after the 500 ms hold. With no logo (-1) it closes at 3 s. A logo that never
			// completes keeps it up to the 6 s limit.
			while (System.currentTimeMillis() - frameShownAt < FRAME_MAX_DISPLAY_MS)
			{
				long now = System.currentTimeMillis();
				long completeAt = logoCompleteAt;
				boolean logoDone = completeAt < 0 || (completeAt > 0 && now - completeAt >= LOGO_HOLD_MS);
				if (logoDone && now - frameShownAt >= FRAME_MIN_DISPLAY_MS)
					break;
				Thread.sleep(50);
			}
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored so callers can still see it, and the frame is
			// disposed anyway.
			Thread.currentThread().interrupt();
		}
		frame.dispose();
	}

	/**
	 * Prints four marker lines to standard output. newVersionAvailable is always false, and
	 * mustUpdateNow is true when the install is not valid or the check throws. It always ends by
	 * throwing NotToSendException.
	 */
	protected static void checkVersion() throws Exception {
		boolean mustUpdateNow;
		try {
			mustUpdateNow = !Config.isInstallValid();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in checkVersion.mustUpdateNow check", e);
			mustUpdateNow = true;
		}

		boolean newVersionAvailable = false;

		System.out.println("VERSION_CHECK_START");
		System.out.println("newVersionAvailable="+newVersionAvailable);
		System.out.println("mustUpdateNow="+mustUpdateNow);
		System.out.println("VERSION_CHECK_END");

		throw new NotToSendException("Checked-Version");
	}

}
