/*
 * Builds the launcher's runtime configuration from command-line arguments, a properties resource
 * bundled on the classpath and files in the install folder, then uses it to compute and apply file
 * updates from remote download sites. init registers the known commands, parses the arguments into
 * command objects, and then runs finishInit, whose steps must keep their order because each reads
 * values or folders set by the one before. setMedoFilesDif and setLauncherFilesDif fetch a remote
 * index and diff it against local files. installMedo and installLauncher then delete, download and
 * verify files through sync, reporting to a SyncProgressMonitor that can pause or cancel the work.
 * All results live in public fields of the single instance that getInstance returns.
 */
package ca.ralvivio.launcher3.config;

import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Unzip;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.command.BuildBatCommand;
import ca.ralvivio.launcher3.config.command.BuildProxyCommand;
import ca.ralvivio.launcher3.config.command.ChangeLanguageCommand;
import ca.ralvivio.launcher3.config.command.CheckVersionCommand;
import ca.ralvivio.launcher3.config.command.CheckVersionCommand2;
import ca.ralvivio.launcher3.config.command.CreateShortCutCommand;
import ca.ralvivio.launcher3.config.command.FlushBinCommand;
import ca.ralvivio.launcher3.config.command.HelpCommand;
import ca.ralvivio.launcher3.config.command.HelpCommand2;
import ca.ralvivio.launcher3.config.command.KnowInstallCommand;
import ca.ralvivio.launcher3.config.command.LaunchCommand;
import ca.ralvivio.launcher3.config.command.NeedNormalStreamCommand;
import ca.ralvivio.launcher3.config.command.NoFlushCommand;
import ca.ralvivio.launcher3.config.command.NoShortCutCommand;
import ca.ralvivio.launcher3.config.command.SkipValidationCommand;
import ca.ralvivio.launcher3.config.command.UpdateLauncherCommand;
import ca.ralvivio.launcher3.config.command.UpdateLauncherRetroCommand;
import ca.ralvivio.launcher3.config.command.WaitCommand;
import ca.ralvivio.launcher3.downlaod.CancelException;
import ca.ralvivio.launcher3.downlaod.Download;
import ca.ralvivio.launcher3.downlaod.DownloadSite;
import ca.ralvivio.launcher3.downlaod.SiteProvider;
import ca.ralvivio.launcher3.downlaod.ValidatedDownload;
import ca.ralvivio.launcher3.exception.NoMoreDownloadProdiderException;
import ca.ralvivio.launcher3.exception.NotToSendException;
import ca.ralvivio.launcher3.exception.PopupInformationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * One shared instance is created by init and kept in a static field; getInstance returns null
 * until init has run.
 */
public class CopyOfConfig {

    public static final String JAR_NAME = "MedoLauncher.jar";

    /**
     * Path of the launcher jar relative to the application folder; createShortCut uses it to build
     * the absolute jar path written into the desktop bundle's script.
     */
    public static final String JAR_NAME_EXT = "launcher/" + JAR_NAME;

    /**
     * Key under which the chosen language code is stored in medoProperties; initLanguage writes it
     * and saveLangageFile reads it back.
     */
    public static final String LANG_PROP_KEY = "osgi.nl";

    private static CopyOfConfig instance;

    /**
     * init throws when this flag is true.
     */
    private static boolean haveBeenInit = false;

    /**
     * Catalogue of every command the launcher accepts; listCommands matches each argument against
     * getCommandName of these entries, in list order.
     */
    public static List<AbstractCommand> commandsRegister;

    /**
     * Commands actually given on the command line, in argument order; getCommand searches only
     * this list, not the catalogue.
     */
    private List<AbstractCommand> commands = new ArrayList<AbstractCommand>();

    private LauncherLogger logger;

    public static CopyOfConfig getInstance() {
        return instance;
    }

    public static CopyOfConfig init(String[] args) throws Exception {
        if (haveBeenInit) {
            throw new Exception("Config have already been instanciated.");
        }
        // Registration order matters: listCommands takes the first registered command whose name
        // equals the argument.
        commandsRegister = new ArrayList<AbstractCommand>();
        commandsRegister.add(new HelpCommand());
        commandsRegister.add(new HelpCommand2());
        commandsRegister.add(new ChangeLanguageCommand());
        commandsRegister.add(new BuildBatCommand());
        commandsRegister.add(new BuildProxyCommand());
        commandsRegister.add(new CreateShortCutCommand());
        commandsRegister.add(new KnowInstallCommand());
        commandsRegister.add(new CheckVersionCommand());
        commandsRegister.add(new CheckVersionCommand2());
        commandsRegister.add(new WaitCommand());
        commandsRegister.add(new UpdateLauncherCommand());
        commandsRegister.add(new UpdateLauncherRetroCommand());
        commandsRegister.add(new NoFlushCommand());
        commandsRegister.add(new NeedNormalStreamCommand());
        commandsRegister.add(new SkipValidationCommand());
        commandsRegister.add(new FlushBinCommand());
        commandsRegister.add(new LaunchCommand());
        commandsRegister.add(new NoShortCutCommand());

        // The constructor parses the arguments before finishInit, so an unknown argument fails
        // with NotToSendException before the logger is initialised or any file is read.
        instance = new CopyOfConfig(args);
        instance.finishInit();
        return getInstance();
    }

    private CopyOfConfig(String[] args) throws Exception {
        this.logger = LauncherLogger.getInstance();
        listCommands(args);
    }

    private void finishInit() throws Exception {
        // The logger is initialised here, after parsing, so the parsed commands can be listed in
        // the log before configuration is loaded.
        this.logger.init();
        logger.log("---- Parameter used for the launcher ----");
        for (AbstractCommand ac : this.commands) {
            logger.log(ac.toString());
        }
        // initGeneralConfig must run first: initInstallFolder looks for the gmf-install key and
        // initProvider reads medo.download and launcher.download from the properties it loads.
        // initInstallFolder must precede initLanguage and initProxyInfo, which build their file
        // paths from installFolder.
        initGeneralConfig();
        initInstallFolder();
        initLanguage();
        initProxyInfo();
        initProvider();
        
        // The config manager is rooted at <installFolder>/medoffice, so it can only be built once
        // installFolder is set.
        this.configFileManager = new ConfigFileManager(new File(installFolder, "medoffice"));
        
        this.configFileManager.setConfigPropFromFoundFiles();
        this.configFileManager.logConfigFiles();
    }

    /**
     * Each property holds a semicolon-separated list of sites; each entry becomes one DownloadSite
     * in the order listed, so "a;b" yields two sites tried as the SiteProvider decides. If either
     * key is missing, getProperty returns null and split throws a NullPointerException, aborting
     * init.
     */
    private void initProvider() throws Exception {
        LauncherLogger.getInstance().log("Init download site providers...");
        String ops[] = this.medoProperties.getProperty("medo.download").split(";");
        // The site list is removed once consumed, so it no longer appears among medoProperties.
        this.medoProperties.remove("medo.download");
        List<DownloadSite> ds = new ArrayList<DownloadSite>();
        
        for (String op : ops) {
            ds.add(new DownloadSite(op));
            LauncherLogger.getInstance().log("  Medoffice site: " + op);
        }
        this.medoSiteProvider = new SiteProvider(ds);
        
        ops = this.medoProperties.getProperty("launcher.download").split(";");
        this.medoProperties.remove("launcher.download");
        ds = new ArrayList<DownloadSite>();
        
        for (String op : ops) {
            ds.add(new DownloadSite(op));
            LauncherLogger.getInstance().log("  Launcher site: " + op);
        }
        this.launcherSiteProvider = new SiteProvider(ds);
    }

    /**
     * Defaults to fr_ca; when medoffice/medoffice.lang exists under the install folder, its
     * content as returned by Util.readFile replaces the default.
     */
    private void initLanguage() {
        File lgFile = new File(installFolder, "medoffice/medoffice.lang");
        String lg = "fr_ca";
        if (lgFile.exists()) {
            lg = Util.readFile(lgFile);
        }
        this.medoProperties.put(LANG_PROP_KEY, lg);
        LauncherLogger.getInstance().log("->Choosen langage: " + lg);
    }

    /**
     * Holds the bundled configuration plus the language code; the two download-site keys are
     * removed by initProvider.
     */
    public Properties medoProperties = new Properties();

    /**
     * Stays null unless medoffice/proxy.prop exists under the install folder.
     */
    public Properties proxyProperties;

    /**
     * Loads proxy.prop into proxyProperties and also copies each entry into JVM system properties,
     * where the standard networking classes read settings such as http.proxyHost for later URL
     * connections.
     */
    private void initProxyInfo() throws Exception {
        File lgFile = new File(this.installFolder, "medoffice/proxy.prop");
        LauncherLogger.getInstance().log("->Check for proxy... ("+lgFile.getAbsolutePath()+")");
        if (lgFile.exists()) {
            this.proxyProperties = new Properties();
            LauncherLogger.getInstance().log("\tProxy exist : loading properties.  If nothing happen after, remove the proxy file.");
            Properties p = new Properties();
            InputStream sras = new FileInputStream(lgFile);
            p.load(sras);
            sras.close();
            this.proxyProperties.putAll(p);
            
            for (Map.Entry<Object, Object> set : p.entrySet()) {
                // Entries whose value is empty or only whitespace are not set as system
                // properties, though they remain in proxyProperties and are still logged.
                if (set.getValue() == null || ((String) set.getValue()).trim().length() <= 0) {
                    continue;
                }
                System.setProperty((String) set.getKey(), (String) set.getValue());
            }
            
            for (Map.Entry<Object, Object> e : p.entrySet()) {
                // password values are masked in the log
                boolean isPassword = String.valueOf(e.getKey()).toLowerCase().contains("password");
                this.logger.log("  -" + e.getKey() + "\t:\t" + (isPassword ? "****" : e.getValue()));
            }
        }
    }

    /**
     * Parent folder of the medoffice application folder; set once by initInstallFolder, which
     * throws rather than leave it unset.
     */
    public File installFolder;

    /**
     * Picks the install folder. With the gmf-install key, a fixed folder is used and must pass
     * isFolderHasRight whether or not the application is already there. Otherwise an existing
     * install in the user profile wins, then on Windows an existing install under user.home. After
     * that a writable profile folder is chosen, then a writable user.home folder, and if neither
     * can be written a popup error is thrown.
     */
    private void initInstallFolder() throws Exception {
        logger.log("Init Install Folder");
        if (this.medoProperties.containsKey("gmf-install")) {//is a gmf install
            logger.log("It's a gmf install.");
            File f = new File("C://infodata/");
            if (!isMedofficeInstallThere(f)) {
                logger.log("Medoffice is not install.");
                if (!isFolderHasRight(f)) {
                    throw new PopupInformationException(
                        "Vous avez lancé Medoffice en mode 'GMF'.  Cette opération à échouée.  Vous devez avoir les droit d'écriture/lecture/modification sur le dossier 'C://infodata/' .  Veuillez contacter votre CSA.");
                }
                this.installFolder = f;
            } else {
            logger.log("Medoffice is install.");
                if (!isFolderHasRight(f)) {
                    throw new PopupInformationException("Medoffice est installé dans " + f + " mais ne possède pas les droits suffisant pour se lancer correctement.  Corrigez ce problème et relancez Medoffice.");
                }
                this.installFolder = f;
            }
        } else {// normal install
            logger.log("It's a normal (user profile) install.");
            // On Windows the profile folder comes from the USERPROFILE environment variable, which
            // can differ from the JVM's user.home; the second candidate checked below covers that
            // difference.
            String homePath = Util.isWindows() ?
                System.getenv().get("USERPROFILE") : System.getProperty("user.home");

            // True when the profile folder has no install but passed the write test, making it a
            // candidate for a new install.
            boolean canBeJH = false;

            File homeMedoFile = new File(homePath);

            if (isMedofficeInstallThere(homeMedoFile)) {
                logger.log("Medo is install.");
                if (!isFolderHasRight(homeMedoFile)) {
                    throw new PopupInformationException("Medoffice est installé dans " + homeMedoFile + " mais ne possède pas les droits suffisant pour se lancer correctement.  Corrigez ce problème et relancez Medoffice.");
                }
                this.installFolder = homeMedoFile;

            } else {
            logger.log("Medoffice is not install.");
                if (isFolderHasRight(homeMedoFile)) {
                    logger.log("K");
                    //is the homePath have the right to medoffice flag or have no medoffice installed.
                    canBeJH = true;
                }
            }

            boolean canBeWH = false;
            File wMedoFile = null;
            // Runs only on Windows and only when the profile folder held no install.
            if (this.installFolder == null && Util.isWindows()) {//on windows, check for the other home file.
                logger.log("On windows, check for the other home file.");
                wMedoFile = new File(System.getProperty("user.home"));

                if (isMedofficeInstallThere(wMedoFile)) {
                    logger.log("Medoffice is install.");
                    if (!wMedoFile.exists() || !isFolderHasRight(wMedoFile)) {
                        throw new PopupInformationException("Medoffice est installé dans " + wMedoFile +
                            " mais ne possède pas les droits suffisant pour se lancer correctement.  Corrigez ce problème et relancez Medoffice.");
                    }
                    this.installFolder = wMedoFile;

                } else if (!canBeJH) {//if it can't be the other home either
            logger.log("Medoffice is not install.");
                    if (wMedoFile.exists() && isFolderHasRight(wMedoFile)) {
                        canBeWH = true;
                    }
                }
            }

            // Example: on Windows with no version.txt in either folder and a writable profile
            // folder, canBeJH is true, canBeWH stays false, and the profile folder is chosen.
            if (this.installFolder == null) {//cant find an install folder
            logger.log("Medoffice is definitively not install, " +
                    "so we gonna look what is the best way to install.");
                if (canBeJH) {
                    this.installFolder = homeMedoFile;
                } else if (canBeWH) {
                    this.installFolder = wMedoFile;
                } else {
                    throw new PopupInformationException(
                        "Vous avez tentez de lancer Medoffice dans votre répertoire utilisateur (" + homeMedoFile.getAbsolutePath() +
                        ( (wMedoFile == null) ? "" : ", " + wMedoFile.getAbsolutePath()) +
                        ").  Vous devez avoir les droit d'écriture/lecture/modification sur votre dossier.  Veuillez contacter votre CSA. ");
                }
            }
        }
        if (!installFolder.exists()) {
            logger.log("Install folder '" + this.installFolder.getAbsolutePath() + "' doesn't exist. We gonna create it.");
            installFolder.mkdirs();
        }
        this.logger.log("Dossier d'installation : " + installFolder.getAbsolutePath() + " : " +
                        installFolder.isDirectory());

    }

    /**
     * Proves write, read and delete rights by writing "test" to accesTestFile, reading it back and
     * deleting it. Returns true only if all three succeed. A missing path or a plain file returns
     * false without any write.
     */
    public static boolean isFolderHasRight(File folder) {
        if (!folder.exists() || !folder.isDirectory()) {
            return false;
        }

        File fTest = new File(folder, "accesTestFile");
        Util.saveToFile(fTest, "test");
        if (fTest.exists()) {
            String tt = Util.readFile(fTest);
            if ("test".equals(tt)) {
                fTest.delete();
                if (!fTest.exists()) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * The presence of medoffice/version.txt under the folder is the only marker of an existing
     * install.
     */
    public boolean isMedofficeInstallThere(File folder) {
        File vFile = new File(folder, "medoffice/version.txt");
        logger.log("Is Medoffice installed here? " + vFile.exists() + " : " + vFile.getAbsolutePath());

        return vFile.exists();
    }

    /**
     * Returns the first command with exactly this name that was given on the command line, or null
     * when it was not given, even if it is registered.
     */
    public AbstractCommand getCommand(String command) {
        for (AbstractCommand ac : this.commands) {
            if (ac.getCommandName().equals(command)) {
                return ac;
            }
        }
        return null;
    }

    /**
     * Loads the properties resource from the classpath into medoProperties and logs every entry.
     * If the resource is absent, getResourceAsStream returns null and Properties.load throws a
     * NullPointerException.
     */
    private void initGeneralConfig() throws Exception {
        logger.log("---- Init Medoffice launch config ----");
        Properties p = new Properties();
        InputStream sras = getClass().getClassLoader().getResourceAsStream("ca/ralvivio/launcher3/ressources/config.properties");
        p.load(sras);
        sras.close();
        this.medoProperties.putAll(p);
        for (Map.Entry<Object, Object> e : p.entrySet()) {
            this.logger.log("  -" + e.getKey() + "\t:\t" + e.getValue());
        }

    }

    /**
     * Parses greedily: each argument must name a registered command, and the arguments after it
     * are taken as its parameters for as long as isValidParameter accepts them. Example: with args
     * {"-a", "x", "-b"}, where -a accepts "x" but not "-b", -a gets [x], index moves to 2, and -b
     * is parsed next. An argument that is neither a command name nor an accepted parameter throws
     * NotToSendException.
     */
    private void listCommands(String[] args) throws NotToSendException {
        int index = 0;
        while (index < args.length) {
            String name = args[index];
            AbstractCommand ac = null;
            for (AbstractCommand act : commandsRegister) {
                if (act.getCommandName().equals(name)) {
                    ac = act;
                    break;
                }
            }
            if (ac == null) {
                throw new NotToSendException("No commands exist for '" + name + "'.  User -h or -help.");
            }
            List<String> params = new ArrayList<String>();
            // index + 1 + params.size() is always the position of the next unread argument.
            while ( (index + 1 + params.size()) < args.length) {
                String param = args[index + 1 + params.size()];
                if (ac.isValidParameter(param)) {
                    System.out.println("add param '" + param + "' to " + ac.getCommandName());
                    params.add(param);
                } else {
                    break;
                }
            }
            index = index + 1 + params.size();

            // The catalogue instance itself is configured and stored, so a command named twice is
            // added twice as the same object, and the second setParameters call replaces the first
            // call's parameters.
            ac.setParameters(params);
            this.commands.add(ac);
        }
    }

    /**
     * Asks the provider for sites until one yields the whole index. Any exception while opening or
     * reading marks that site as failed and the loop asks again; a null site ends the search with
     * NoMoreDownloadProdiderException. The index is read in groups of three lines per row, so a
     * file of 7 lines gives 3 rows, the last holding nulls in columns 1 and 2.
     */
    public String[][] readIndexFile(SiteProvider urlProvider, String relPath) throws Exception {
        String[][] r = null;
        urlProvider.reset();
        boolean isDonwloaded = false;
        while (!isDonwloaded) {
            DownloadSite site = urlProvider.getSite();
            if (site == null) {
                throw new NoMoreDownloadProdiderException(
                    "Impossible de lire le fichier " + relPath + ".  Aucun site de téléchargement répond.");
            }
            try {
                // The path is resolved by URL(URL, String) rules: a base ending in "/dir/" keeps
                // dir, while a base ending in "/dir" has dir replaced by relPath.
                URL remoteIndex = new URL(site.url, relPath);
                logger.log("Read index of : " + remoteIndex);
                List<String[]> li = new ArrayList<String[]>();
                InputStream is = remoteIndex.openStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String line;
                while ( (line = in.readLine()) != null) {
                    String row[] = new String[3];
                    logger.log("REMOTE FILE : " + line);
                    row[0] = line;
                    row[1] = in.readLine();
                    row[2] = in.readLine();
                    li.add(row);
                }
                in.close();

                String rows[][] = new String[li.size()][3];
                for (int i = 0; i < li.size(); i++) {
                    rows[i] = li.get(i);
                }

                r = rows;
                isDonwloaded = true;
            } catch (Exception e) {
                urlProvider.failed();
            }
        }
        return r;
    }

    public SiteProvider medoSiteProvider;

    public SiteProvider launcherSiteProvider;

    public ConfigFileManager configFileManager;

    /**
     * Both stay null until their set...Dif method runs; sync throws a NullPointerException naming
     * "diff" if an install is attempted before that.
     */
    public FileDiff medoDiff;
    public FileDiff launcherDiff;


    /**
     * Fetches Medoffice.txt from the application sites and diffs it against the local /medoffice/
     * folder, handing FileDiff this list of names together with the index rows.
     */
    public void setMedoFilesDif() throws Exception {
        String[][] r = readIndexFile(medoSiteProvider, "Medoffice.txt");
        
        List<String> skipDeleting = new ArrayList<String>();
        skipDeleting.add(".DS");
        skipDeleting.add(".ds");
        skipDeleting.add("appIcon.ico");
        skipDeleting.add("appIcon.icns");
        skipDeleting.add("backup");
        skipDeleting.add("configuration");
        skipDeleting.add("DatabaseInfos.xml");
        skipDeleting.add("DatabaseInfo.xml");
        skipDeleting.add("installFlag.medoffice");
        skipDeleting.add("instance");
        skipDeleting.add("launcher");
        skipDeleting.add("latestver.txt");
        skipDeleting.add("Medoffic");
        skipDeleting.add("medoffic");
        skipDeleting.add("MED-Office.app");
        skipDeleting.add("medoffice.bat");
        skipDeleting.add("medoffice.lang");
        skipDeleting.add("medoffice.proxy");
        skipDeleting.add("MedofficeApp.zip");
        skipDeleting.add("patient_record");
        skipDeleting.add("shortcut.vbs");
        skipDeleting.add("no-short");
        skipDeleting.add("temp");
        skipDeleting.add("proxy.prop");
        skipDeleting.add("urlserver.info");
        skipDeleting.add("validata");
        skipDeleting.add("validdata");
        skipDeleting.add("version.txt");
        
        FileDiff fd = new FileDiff("/medoffice/", null, r, skipDeleting);
        fd.doTheDiff();

        this.medoDiff = fd;
    }


    /**
     * Same as setMedoFilesDif but for launcher.txt from the launcher sites, passing "/launcher" as
     * the second FileDiff argument and no skip list.
     */
    public void setLauncherFilesDif() throws Exception {
        String[][] r = readIndexFile(launcherSiteProvider, "launcher.txt");

        FileDiff fd = new FileDiff("/medoffice/", "/launcher", r, null);
        fd.doTheDiff();

        this.launcherDiff = fd;
    }

    /**
     * The steps run in sequence, and an exception from any of them, including a cancellation
     * inside sync, stops the remaining ones: old icon removal, shortcut creation and the config
     * and .bin flushes happen only after every file has downloaded.
     */
    public void installMedo(SyncProgressMonitor monitor) throws Exception {
        this.sync(this.medoDiff, monitor, this.medoSiteProvider);
        tryToOldIcon();
        createShortCut();
        
        this.configFileManager.tryToFlushAllConfigs();
        
        tryToFlushBinFiles();
    }

    /**
     * Looks for a .medoffice folder under user.home and, on Windows only, falls back to one under
     * USERPROFILE. Every file ending in .bin is deleted there. All deletions are attempted even
     * after one fails, and a single popup reports the failure at the end. A missing folder only
     * logs a warning.
     */
    public void tryToFlushBinFiles() throws PopupInformationException {
        logger.log("-- tryToFlushBinFiles --");
        File medHome = new File(System.getProperty("user.home"));
        
        medHome = new File(medHome, ".medoffice");
        logger.log("JAVA.HOME DIR TO CHECKED: " + medHome.getAbsolutePath() + " : " + medHome.exists());

        if (!medHome.exists() && Util.isWindows()) {
            medHome = new File( System.getenv().get("USERPROFILE"));
            medHome = new File(medHome, ".medoffice");
            logger.log("Not in java.home, we are in windows: try with: " + medHome.
                               getAbsolutePath() + " : " + medHome.exists());
        }

        if (medHome.exists()) {
            boolean haveBeenDelete = true;

            File toDelete[] = medHome.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    if (name != null && name.endsWith(".bin")) {
                        return true;
                    }
                    return false;
                }

            });
            for (File f : toDelete) {
                boolean del = f.delete();
                logger.log("Try to delete " + f.getAbsolutePath() + " : " + del);
                // The flag is ANDed with each result, so one failed deletion keeps it false for
                // the rest of the loop.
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

    /**
     * Removes the old desktop entry. On Windows it deletes the shortcut under user.home or else
     * under USERPROFILE, falling back to deleteOnExit. On Mac it deletes the old bundle, or if
     * that fails renames it to the new bundle name, and only then falls back to deleteOnExit. On
     * any other system it does nothing.
     */
    public void tryToOldIcon() throws PopupInformationException {
        logger.log("-- tryToFlushBinFiles --");
        File medHome = new File(System.getProperty("user.home"));
        if (Util.isWindows()) {
            medHome = new File(medHome, "Desktop/MED-Office.lnk");
            logger.log("JAVA.HOME DIR TO CHECKED: " + medHome.getAbsolutePath() + " : " + medHome.exists());

            if (!medHome.exists() && Util.isWindows()) {
                medHome = new File( System.getenv().get("USERPROFILE"));
                medHome = new File(medHome, "Desktop/MED-Office.lnk");
                logger.log("Not in java.home, we are in windows: try with: " + medHome.
                                   getAbsolutePath() + " : " + medHome.exists());
            }

            if (!medHome.exists()) {
                logger.log(Level.WARNING, "Dossier '" + "Desktop/MED-Office.lnk" + "' introuvable.");
                return;
            }
            if (medHome.delete()) {
                logger.log(medHome.getAbsolutePath() + " have been deleted...");
            } else {
                logger.log(Level.WARNING, "Unable to delete " + medHome.getAbsolutePath() +
                           ". Gonna try to delete on exist.");
                medHome.deleteOnExit();
            }
        } else if (Util.isMac()) {
            medHome = new File(medHome, "Desktop/Medoffice.app");
            if (medHome.exists()) {
                // File.delete fails on a non-empty directory, which an application bundle normally
                // is, so the rename branch is the usual Mac outcome.
                if (medHome.delete()) {
                    logger.log(medHome.getAbsolutePath() + " have been deleted...");
                } else {
                    if ( medHome.renameTo(new File( medHome.getParentFile(), "MED-Office.app") ) ) {
                        logger.log(medHome.getAbsolutePath() + " have been renamed...");
                    } else {
                        logger.log(Level.WARNING, "Unable to delete " + medHome.getAbsolutePath() + ". Gonna try to delete on exist.");
                        medHome.deleteOnExit();
                    }
                }
            } else {
                logger.log(Level.WARNING, "Can't find the " + medHome.getAbsolutePath() + "!!!!");
            }
        }
    }

    /**
     * Writes the language file only when it is absent or its content differs from the current
     * language property. For example, a file holding en_ca with the property set to fr_ca is
     * deleted and rewritten with fr_ca.
     */
    public void saveLangageFile() {
        File lgFile = new File(installFolder, "medoffice/medoffice.lang");
        boolean mustSave = false;
        if (lgFile.exists()) {
            String lg = Util.readFile(lgFile);
            if (!lg.equals(this.medoProperties.get(LANG_PROP_KEY))) {
                mustSave = true;
                lgFile.delete();
            }
        } else {
            mustSave = true;
        }

        if (mustSave) {
            Util.saveToFile(lgFile, (String) this.medoProperties.get(LANG_PROP_KEY));
        }
        LauncherLogger.getInstance().log("->Save new choosen langage: " + this.medoProperties.get(LANG_PROP_KEY));
    }

    /**
     * Applies launcherDiff using the launcher sites; setLauncherFilesDif must have run first.
     */
    public void installLauncher(SyncProgressMonitor monitor) throws Exception {
        this.sync(this.launcherDiff, monitor, this.launcherSiteProvider);
    }

    /**
     * Work is done in phases. First it deletes both the files to remove and the files to update,
     * collecting failures, and throws before any download if any file could not be removed, so
     * nothing is written over a file that is still there. Then it sets the monitor's totals and
     * downloads new files followed by updated ones into <installFolder>/medoffice.
     */
    private void sync(FileDiff diff, SyncProgressMonitor monitor, SiteProvider siteProvier) throws Exception {
        if (diff == null) {
            throw new NullPointerException("diff");
        }
        List<File> failedToDelete = new ArrayList<File>();
        monitor.setCurrentTask("Initialisation...");
        File bFolder = new File(this.installFolder, "medoffice");
        if (!bFolder.exists()) {
            bFolder.mkdirs();
        }

        monitor.setCurrentTask("Préparation du dossier d'installation...");

        for (FileDiff.FileWrap fw : diff.getToDeleteFiles()) {
            if (!fw.localFile.delete()) {
                failedToDelete.add(fw.localFile);
            }
        }
        
        for (FileDiff.FileWrap fw : diff.getToUpdateFiles()) {
            if (!fw.localFile.delete()) {
                failedToDelete.add(fw.localFile);
            }
        }
        if (!failedToDelete.isEmpty()) {
            throw new PopupInformationException("Les fichiers suivants n'ont pus être supprimés : \n " + failedToDelete);
        }

        monitor.setCurrentTask("Téléchargement de ...");
        // Totals cover downloads plus updates, so two new files of 100 and 50 bytes and one update
        // of 30 bytes give 3 files and 180 bytes.
        monitor.setTotalFiles(diff.getToDownloadFiles().size() + diff.getToUpdateFiles().size());
        long totalBytes = 0;
        for (FileDiff.FileWrap f : diff.getToDownloadFiles()) {
            totalBytes += f.targetSize;
        }
        for (FileDiff.FileWrap f : diff.getToUpdateFiles()) {
            totalBytes += f.targetSize;
        }
        monitor.setTotalBytes(totalBytes);
        
        List<FileDiff.FileWrap> toDownload = new ArrayList<FileDiff.FileWrap>();
        toDownload.addAll(diff.getToDownloadFiles());
        toDownload.addAll(diff.getToUpdateFiles());

        // The provider is reset once for the whole batch, not once per file.
        siteProvier.reset();
        for (FileDiff.FileWrap file : toDownload) {
            File localFile = new File(bFolder, file.relPath);
            // Each target must resolve inside the application folder before anything is written;
            // the first target outside it aborts the rest of the sync.
            if (!isInsideFolder(bFolder, localFile)) {
                throw new Exception("Le fichier " + file.relPath + " est hors du dossier d'installation.");
            }
            downloadFile(localFile, file, monitor, siteProvier);
        }

        // Clears the per-file fields and disables cancel before signalling completion, so the
        // final state shows no file in progress.
        monitor.setCurrentFile(null);
        monitor.setCurrentFileTotalBytes(null);
        monitor.setCurrentFileWorkedBytes(null);
        monitor.setCurrentTask("Finalisation...");
        monitor.setCancelable(false);
        monitor.setDone();
    }

    /**
     * Retries the file on successive sites until a ValidatedDownload, given the expected MD5, ends
     * with status COMPLETE. Each failed attempt marks that site as failed, and running out of
     * sites throws. Progress advances only once, on success, by the index's target size rather
     * than by bytes actually received.
     */
    public void downloadFile(File localFile, FileDiff.FileWrap file, SyncProgressMonitor monitor, SiteProvider siteProvier) throws Exception {
        monitor.setCurrentFile(file.relPath);
        boolean downloaded = false;
        while (!downloaded) {
            DownloadSite site = siteProvier.getSite();
            if (site == null) {
                throw new NoMoreDownloadProdiderException(
                    "Impossible de lire le fichier " + file.relPath + ".  Aucun site de téléchargement répond.");
            }
            // Backslashes in the index path become slashes so the path forms a valid URL, e.g.
            // "plugins\a.jar" becomes "medoffice/plugins/a.jar" relative to the site URL.
            URL url = new URL(site.url, "medoffice/" + file.relPath.replace("\\", "/"));
            logger.log("  upload " + url + "\t to " + localFile);
            ValidatedDownload download = new ValidatedDownload(url, localFile);
            download.setMonitor(monitor);
            download.setMd5(file.targetMd5);
            download.run();
            boolean failed = download.getStatus() != Download.STATUS.COMPLETE;
            if (failed) {
                logger.log(Level.WARNING,
                                                 "Unable to download with status " + download.getStatus() + " : " + url + " to " + localFile);
                siteProvier.failed();
            } else {
                downloaded = true;
            }
            // Checked after every attempt, so a cancel or pause takes effect between retries as
            // well as between files.
            checkCanceledOrPaused(monitor);
        }
        monitor.workedFiles(1);
        monitor.workedBytes(file.targetSize);

        checkCanceledOrPaused(monitor);
    }

    /**
     * A cancel throws CancelException through doCancel. A pause blocks the calling thread, polling
     * once a second, until it is lifted or turned into a cancel.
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

    /**
     * Does nothing when Ofys/no-shortcut.flag exists under the install folder. On Windows it
     * writes a VBScript that creates the desktop link and runs it with wscript; failures there are
     * only logged. On every other system it takes the Mac path: it unzips the bundle, copies it to
     * the Desktop, opens permissions, fills in the launcher jar path and deletes the unzipped
     * copy.
     */
    public void createShortCut() throws Exception {

	    logger.log(Level.INFO, "####################");
	    logger.log(Level.INFO, "---->create shortcut");
	    logger.log(Level.INFO, "####################");
	    
	     File avoidShortcutFile = new File( this.installFolder, "Ofys/no-shortcut.flag" );
	     
	     if ( avoidShortcutFile.exists() ) {
	    	 logger.log(Level.INFO, "\tNo shortcut flag found : wont create the shortcut.");
	    	 return;
	     }


	    File localFileDirectory = new File(this.installFolder, "/medoffice");
	    String localPathDirectory = localFileDirectory.getAbsolutePath();
	    if (Util.isWindows()) {

	      // In VBScript a doubled quote inside a string is a literal quote, so the triple quotes
	      // wrap the target path in quotes and a path containing spaces stays one target.
	      String vbs = " Dim WSHShell\n"
	          + " Set WSHShell = _\n"
	          + "    WScript.CreateObject(\"WScript.Shell\")\n"
	          + " Dim MyShortcut, MyDesktop, DesktopPath\n"
	          + " ' Read desktop path using WshSpecialFolders object\n"
	          + " DesktopPath = _\n"
	          + "    WSHShell.SpecialFolders(\"Desktop\")\n"
	          + " ' Create a shortcut object on the desktop\n"
	          + " Set MyShortcut = _\n"
	          + "    WSHShell.CreateShortcut( _\n"
	          + "    DesktopPath & \"\\MED\u00adOffice.lnk\")\n"
	          + " ' Set shortcut object properties and save it\n"
	          + " MyShortcut.TargetPath = _\n"
	          + "    WSHShell.ExpandEnvironmentStrings( _\n"
	          + "    \"\"\""
	          + localPathDirectory
	          + "\\launcher\\"
	          + JAR_NAME
	          + "\"\"\")\n"
	          + " MyShortcut.WorkingDirectory = _\n"
	          + "    WSHShell.ExpandEnvironmentStrings( _\n"
	          + "    \""
	          + localPathDirectory
	          + "\\medoffice\")\n"
	          + " MyShortcut.WindowStyle = 4\n"
	          + " MyShortcut.IconLocation = _\n"
	          + "    WSHShell.ExpandEnvironmentStrings( _\n"
	          + "    \""
	          + localPathDirectory
	          + "\\appIcon.ico\")\n"
	          + " MyShortcut.Save\n";

	      File f = new File(this.installFolder, "shortcut.vbs");
	      Util.saveToFile(f, vbs);
	      logger.log(Level.INFO, "---->createShortCut Windows");

	      try {
	        String cmd = "wscript \"" + f.getAbsolutePath() + "\"";
	        logger.log("CMD :" + cmd);
	        Process proc = Runtime.getRuntime().exec(cmd);
	        // Waiting for wscript ensures the script has been read before it is scheduled for
	        // deletion at JVM exit.
	        proc.waitFor();
	        f.deleteOnExit();

	      } catch (Exception e) {
	        logger.log(Level.SEVERE, e);
	      }
	    } else {
	      logger.log(Level.INFO, "---->createShortCut Mac");

	      // unzip
	      File fAppZip = new File(localFileDirectory, "MedofficeApp.zip");
	      if (fAppZip.exists()) {
	        Unzip.unzip(fAppZip, localFileDirectory);
	      }
	      // find
	      File fApp = new File(localFileDirectory, "MED-Office.app");

	      File desktopFile = new File(System.getProperty("user.home", "") + "/Desktop");
	      logger.log(Level.INFO, "From " + fApp + " to " + desktopFile);
	      
	      // A missing bundle or Desktop folder throws, unlike the later copy and permission steps,
	      // whose errors are only logged.
	      if (!fApp.exists() || !desktopFile.exists()) {
	        logger.log(Level.SEVERE,
	                   "Impossible de décompresser " + fAppZip.getAbsolutePath() + ":" + fAppZip.exists() + "/" +
	                   fApp.exists() + "/" + desktopFile.exists());
	        throw new Exception(
	            "Impossible de décompresser "
	                + fAppZip.getAbsolutePath() + ".");
	      }
	      // Errors from here on are logged at INFO and swallowed, so the method returns normally
	      // even if the copy or chmod fails.
	      try {

	        logger.log(Level.INFO, "COPY");
	        Util.copyDirectory(fApp, new File(desktopFile, "MED-Office.app"));

	        logger.log(Level.INFO, "AJUST RIGHTS");
	        String cmd1[] = {"chmod", "-R", "777",
	                        fApp.getAbsolutePath()};
	        String cmd2[] = {"chmod", "-R", "777",
	                        new File(desktopFile, "MED-Office.app").getAbsolutePath()};

	        logger.log(Level.INFO, "CMD1 :" + getStringOfTableCmd(cmd1));
	        Process proc = Runtime.getRuntime().exec(cmd1);
	        proc.waitFor();
	        logger.log(Level.INFO, "CMD2 :" + getStringOfTableCmd(cmd2));
	        Process proc2 = Runtime.getRuntime().exec(cmd2);
	        proc2.waitFor();
	        
	        File olPathFile = new File(desktopFile, "MED-Office.app/Contents/Resources/script");
	        if (olPathFile.exists()) {
	        	String contains = Util.readFile(olPathFile);
	        	// The bundle script's PATH_OFYS_LAUNCHER placeholder becomes the jar's absolute
	        	// path, e.g. "/home/u/medoffice/launcher/MedoLauncher.jar" when the application
	        	// folder is /home/u/medoffice.
	        	contains = contains.replace("PATH_OFYS_LAUNCHER", localFileDirectory.getAbsolutePath() + "/" + JAR_NAME_EXT);
	        	Util.saveToFile(olPathFile, contains);
	        }

	        File macosxFolder = new File(localFileDirectory,
	                                     "__MACOSX");
	        // A __MACOSX folder left by the unzip is made writable first so deleteDirectory can
	        // remove its contents.
	        if (macosxFolder.exists()) {
	          String cmd3[] = {"chmod", "-R", "777",
	                          macosxFolder.getAbsolutePath()};
	          logger.log(Level.INFO, "CMD3 :" + getStringOfTableCmd(cmd3));
	          proc = Runtime.getRuntime().exec(cmd3);
	          proc.waitFor();
	          Util.deleteDirectory(macosxFolder);

	        }

	        // Only the unzipped bundle in the application folder is removed; the zip itself is
	        // kept.
	        logger.log(Level.INFO, "DELETE");
	        Util.deleteFile(fApp);
	      } catch (Exception e) {
	    	  logger.log(Level.INFO, e);
	      }
	    }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so that a sibling such as "medoffice2" does not pass as a prefix match. Example: base
     * /i/medoffice with relPath "../x" resolves to /i/x, which does not start with
     * "/i/medoffice/", so the result is false.
     */
    private static boolean isInsideFolder(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Joins the command array with a space before every element, e.g. {"chmod", "-R"} gives "
     * chmod -R"; used only for log lines.
     */
    private static String getStringOfTableCmd(String t[]) {
      String s = "";
      for (String ss : t) {
        s += " " + ss;
      }
      return s;
    }

}
